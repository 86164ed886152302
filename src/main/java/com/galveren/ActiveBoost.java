package com.galveren;

/**
 * A boost a player owns: its definition and the epoch millisecond it ends at. Both change in place
 * when a rebuy stacks onto it.
 */
final class ActiveBoost {
    BoostDef def;
    long expireEpoch;

    ActiveBoost(BoostDef def, long expireEpoch) {
        this.def = def;
        this.expireEpoch = expireEpoch;
    }

    boolean expired() {
        // A boost counts as expired at the very millisecond it ends, since remainingMs never drops
        // below zero.
        return remainingMs() <= 0L;
    }

    long remainingMs() {
        return Math.max(0L, expireEpoch - TimeSafety.now());
    }
}
