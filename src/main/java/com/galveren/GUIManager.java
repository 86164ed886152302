package com.galveren;

import org.bukkit.event.Listener;

// Skeleton: being written.
public class GUIManager implements Listener {
    GUIManager(App plugin) {
    }
}
