package com.galveren;

/** The outcome of reading one stored boost from boosts.yml. */
enum PersistedBoostLoadResult { LOADED, EXPIRED, UNKNOWN_DEF, DEFERRED_UNKNOWN_DEF }
