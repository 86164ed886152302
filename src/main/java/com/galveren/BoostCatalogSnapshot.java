package com.galveren;

import java.util.Map;

/** A copy of the loaded catalog, kept so a failed reload can put it back. */
record BoostCatalogSnapshot(Map<String, CategoryDef> categories, Map<String, BoostDef> defs, boolean catalogReady) {
}
