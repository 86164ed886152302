// Stand-in for the Bukkit API (org.bukkit.permissions.Permission): a node with its default and children, for running the plug-in without a Minecraft server.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private final PermissionDefault defaultValue;
    private final String description;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, null);
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() {
        return name;
    }

    /** The live children map: changes take effect at the next permission check. */
    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void recalculatePermissibles() {
        // Permissions are worked out at each check, so there is nothing to recalculate.
    }
}
