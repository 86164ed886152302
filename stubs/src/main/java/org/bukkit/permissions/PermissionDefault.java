// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionDefault): who has a permission nobody set for them.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads a plugin.yml default: true, false, op (or isop, operator, admin), notop (or !op, ...). */
    public static PermissionDefault getByName(String name) {
        String value = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (value) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> NOT_OP;
            default -> null;
        };
    }
}
