package com.galveren;

import java.util.List;

/** The current runtime mode and why it is not fully operational. */
record RuntimeStatus(RuntimeMode mode, List<String> reasons) {
    static RuntimeStatus fullyOperational() {
        return new RuntimeStatus(RuntimeMode.FULLY_OPERATIONAL, List.of());
    }

    /**
     * LIMITED with reasons "a" and "b" gives "LIMITED (a b)". With no reasons it is just the mode
     * name.
     */
    String summary() {
        return reasons.isEmpty() ? mode.name() : mode.name() + " (" + String.join(" ", reasons) + ")";
    }
}
