package com.galveren;

/** What buying an already active boost does (config: stacking-mode). */
enum StackingMode { DENY, EXTEND, REFRESH, HYBRID }
