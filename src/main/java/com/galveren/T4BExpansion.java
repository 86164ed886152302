package com.galveren;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

// Skeleton: being written.
class T4BExpansion extends PlaceholderExpansion {
    T4BExpansion(App plugin) {
    }

    @Override
    public String getIdentifier() {
        return "t4b";
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getVersion() {
        return "";
    }
}
