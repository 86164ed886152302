package com.galveren;

/** The one clock boosts use: epoch milliseconds, the unit boosts.yml stores expiries in. */
final class TimeSafety {
    private TimeSafety() {
    }

    static long now() {
        // This is wall-clock time, so stored expiries stay comparable across restarts. Changing
        // the system clock moves every expiry.
        return System.currentTimeMillis();
    }
}
