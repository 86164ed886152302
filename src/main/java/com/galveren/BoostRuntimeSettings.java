package com.galveren;

import java.util.Set;

/** The runtime settings BoostManager reads from config.yml, kept so a failed reload can put them back. */
record BoostRuntimeSettings(boolean deathKeepBoosts, String milkBehavior, int autoResyncSeconds, boolean actionBarEnabled,
                            String actionBarFormat, int actionBarIntervalTicks, Set<String> disabledWorldsLower) {
}
