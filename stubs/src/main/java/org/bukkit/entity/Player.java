// Stand-in for the Bukkit API (org.bukkit.entity.Player): a plain class that plays a connected player on the stand-in
// server. It keeps the player's permissions, effects, inventories and world, fires the events a real server fires for
// them, and prints what the player is sent.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent.Action;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, "Crafting");
    private final Spigot spigot = new Spigot();
    private boolean online;
    private boolean op;
    private boolean dead;
    private GameMode gameMode = GameMode.SURVIVAL;
    private World world;
    private InventoryView openView;
    private ItemStack cursor;

    /** A player as an offline-mode server knows them: the unique id follows from the name. */
    public Player(Server server, String name, World world) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        this.op = value;
    }

    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.getPluginManager().hasPermission(permissions, op, name);
    }

    public void recalculatePermissions() {
        // Permissions are worked out at each check, so there is nothing to recalculate.
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : ChatColor.stripColor(message).split("\n", -1)) server.print("[" + name + "] " + line);
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public Spigot spigot() {
        return spigot;
    }

    /** The Spigot extras of a player: component messages, in chat or on the action bar. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = ChatColor.stripColor(BaseComponent.toPlainText(components));
            server.print("[" + name + (position == ChatMessageType.ACTION_BAR ? " actionbar] " : "] ") + text);
        }
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only prints; the location is ignored, while Bukkit plays the sound there.
        server.print("[" + name + " sound] " + sound + " " + volume + " " + pitch);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always the same fixed spot in the current world, while a real player reports where they
        // stand.
        return new Location(world, 0, 64, 0);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Fires PlayerGameModeChangeEvent first; a cancelled event keeps the old mode. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode || isCancelled(call(new PlayerGameModeChangeEvent(this, mode)))) return;
        gameMode = mode;
    }

    // Potion effects

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        return addPotionEffect(effect, false);
    }

    /** Without force, a stronger or longer effect of the same type stays; the change event may cancel it. */
    @Override
    @Deprecated
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        PotionEffect old = effects.get(effect.getType());
        if (!force && old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) {
            return true;
        }
        if (isCancelled(call(new EntityPotionEffectEvent(this, old, effect, Cause.PLUGIN, old == null ? Action.ADDED : Action.CHANGED)))) {
            return false;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        PotionEffect old = effects.get(type);
        if (old != null && !isCancelled(call(new EntityPotionEffectEvent(this, old, null, Cause.PLUGIN, Action.REMOVED)))) {
            effects.remove(type);
        }
    }

    /** Stand-in server: clears every effect, as milk and death do, each with its own change event. */
    public void clearPotionEffects(Cause cause) {
        for (PotionEffect old : new ArrayList<>(effects.values())) {
            if (!isCancelled(call(new EntityPotionEffectEvent(this, old, null, cause, Action.CLEARED)))) effects.remove(old.getType());
        }
    }

    /** Stand-in server: one tick of every effect; an effect that runs out is removed after its expiry event. */
    public void tickPotionEffects() {
        if (!online || dead) return;
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            if (effect.getDuration() > 1) {
                effects.put(effect.getType(), effect.withDuration(effect.getDuration() - 1));
            } else {
                call(new EntityPotionEffectEvent(this, effect, null, Cause.EXPIRATION, Action.REMOVED));
                effects.remove(effect.getType());
            }
        }
    }

    // Inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Closes any open view first, as a real server does, then opens the inventory over the player's own. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, inventory, this);
        server.print("[" + name + " opens] " + ChatColor.stripColor(openView.getTitle()));
        return openView;
    }

    /** The open view; with nothing open, the player's own crafting view. */
    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(crafting, inventory, this);
    }

    @Override
    public void closeInventory() {
        if (openView == null) return;
        InventoryView closing = openView;
        openView = null;
        call(new InventoryCloseEvent(closing));
        // An item left on the cursor is lost when the inventory is full, while a real server drops
        // it.
        if (cursor != null && inventory.firstEmpty() >= 0) inventory.setItem(inventory.firstEmpty(), cursor);
        cursor = null;
    }

    public void updateInventory() {
        // The stand-in has no client to resend the inventory to.
    }

    /**
     * Stand-in server: the player clicks a raw slot of the open view. Unless the click event is cancelled, a shift-click
     * moves the item to the other inventory and any other click swaps it with the item on the cursor.
     */
    public void click(int rawSlot, ClickType click) {
        InventoryView view = getOpenInventory();
        InventoryClickEvent event = call(new InventoryClickEvent(view, rawSlot, click));
        Inventory clicked = view.getInventory(rawSlot);
        // With nothing open, the view is a new crafting view that never equals openView, so the
        // click fires its event but moves nothing, unlike a real server.
        if (event.isCancelled() || clicked == null || openView != view) return;
        int slot = view.convertSlot(rawSlot);
        ItemStack item = clicked.getItem(slot);
        if (click.isShiftClick()) {
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            if (item != null && other.firstEmpty() >= 0) {
                // The whole stack goes to the first empty slot and is not merged into like stacks,
                // as a real server would do.
                other.setItem(other.firstEmpty(), item);
                clicked.setItem(slot, null);
            }
        } else {
            clicked.setItem(slot, cursor);
            cursor = item;
        }
    }

    /** Stand-in server: the player drags an item over raw slots; unless the event is cancelled, each slot gets a copy. */
    public void drag(ItemStack item, List<Integer> rawSlots) {
        InventoryView view = getOpenInventory();
        Map<Integer, ItemStack> slots = new LinkedHashMap<>();
        // Each slot gets a full copy and the cursor keeps its item, while a real drag splits the
        // stack among the slots.
        for (int raw : rawSlots) slots.put(raw, item.clone());
        if (isCancelled(call(new InventoryDragEvent(view, item, slots)))) return;
        for (Map.Entry<Integer, ItemStack> entry : slots.entrySet()) {
            Inventory target = view.getInventory(entry.getKey());
            if (target != null) target.setItem(view.convertSlot(entry.getKey()), entry.getValue());
        }
    }

    // Life cycle, driven by the stand-in server

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(java.util.Locale.ROOT), value);
    }

    public void changeWorld(World to) {
        if (to == world) return;
        World from = world;
        world = to;
        call(new PlayerChangedWorldEvent(this, from));
    }

    /** Fires the death event, then the effects are cleared as a death clears them. */
    public void die() {
        if (dead) return;
        closeInventory();
        dead = true;
        call(new PlayerDeathEvent(this));
        clearPotionEffects(Cause.DEATH);
    }

    /** The respawned player starts with no effects, as a new player entity does. */
    public void respawn() {
        if (!dead) return;
        dead = false;
        effects.clear();
        call(new PlayerRespawnEvent(this));
    }

    /** Fires the consume event; unless it is cancelled, milk then clears every effect. */
    public void consume(ItemStack item) {
        if (!isCancelled(call(new PlayerItemConsumeEvent(this, item))) && item.getType() == Material.MILK_BUCKET) {
            clearPotionEffects(Cause.MILK);
        }
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static boolean isCancelled(Event event) {
        return event instanceof Cancellable cancellable && cancellable.isCancelled();
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
