/*
 * Builds the shop's chest menus (main, one per category, confirm) and handles clicks in them. Each
 * menu's holder records which catalog id sits in each slot and which slots are buttons. onClick
 * reads only that holder: a main entry opens its category, a product opens confirm, and confirm's
 * buttons buy through BoostManager.tryPurchase and then reopen the category. Every open and click
 * first checks the plugin's shop lock. Sizes, slot layouts, filler panes, sounds and head textures
 * come from config, read fresh on each call.
 */
package com.galveren;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * The shop's menus: main (categories), one per category (products) and confirm. Every click inside
 * them is cancelled; what a slot shows is read back from the menu's holder.
 */
public class GUIManager implements Listener {
    // BoostManager refuses these two as category ids, so a menu id always says which menu it is.
    private static final String MAIN = "main";
    private static final String CONFIRM = "confirm";
    /**
     * The confirm menu has three rows; the product sits in the centre slot, with confirm to its
     * left and cancel to its right, two slots away on each side.
     */
    private static final int CONFIRM_SIZE = 27, CONFIRM_PRODUCT_SLOT = 13, CONFIRM_BUTTON_SLOT = 11, CANCEL_BUTTON_SLOT = 15;
    /**
     * The captured group is the url inside the "SKIN" object; [^}]* stops at the first closing
     * brace, so the url must appear before SKIN's object closes.
     */
    private static final Pattern SKIN_URL = Pattern.compile("\"SKIN\"\\s*:\\s*\\{[^}]*\"url\"\\s*:\\s*\"([^\"]+)\"");

    private final App plugin;

    GUIManager(App plugin) {
        this.plugin = plugin;
    }

    /** A menu's id ("main", "confirm" or a category id), the catalog id each slot shows and its buttons. */
    static final class Menu implements InventoryHolder {
        /**
         * For a confirm menu this is just "confirm"; the product's id is kept in entries at the
         * product slot.
         */
        final String id;
        /**
         * Slot to category id in the main menu, or slot to product id in category and confirm
         * menus.
         */
        final Map<Integer, String> entries = new HashMap<>();
        /**
         * Slot to "back", "confirm" or "cancel".
         */
        final Map<Integer, String> buttons = new HashMap<>();
        /**
         * Set by create; until then getInventory returns null.
         */
        private Inventory inventory;

        Menu(String id) {
            this.id = id;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    // ─── Menus ───────────────────────────────────────────────────────────
    void openMain(Player player) {
        if (refuseWhileLocked(player)) return;
        BoostManager boosts = plugin.getBoostManager();
        // When hiding is off, categories the player may not open still appear, with the locked
        // lore lines.
        boolean hide = cfg().getBoolean("permissions.categories.hide-without-permission");
        List<CategoryDef> shown = new ArrayList<>();
        for (CategoryDef category : boosts.getSortedCategories()) {
            if (!hide || allowed(player, category.permission)) shown.add(category);
        }
        if (shown.isEmpty()) {
            deny(player, "messages.errors.no-categories", null);
            return;
        }
        int size = menuSize("shop.main-menu-size", 36);
        Menu menu = new Menu(MAIN);
        Inventory inv = create(menu, size, Msg.text(plugin, "gui.main-title", null));
        // -1 reserves nothing, because the main menu has no back button and -1 is never a slot.
        for (Map.Entry<Integer, CategoryDef> placed : place(shown, c -> c.slot, size, "shop.category-slots", -1).entrySet()) {
            CategoryDef category = placed.getValue();
            Map<String, String> ph = new HashMap<>();
            ph.put("{category}", category.displayName);
            ph.put("{permission}", category.permission);
            ph.put("{count}", String.valueOf(boosts.countProductsInCategory(category.id)));
            ph.put("{active}", String.valueOf(boosts.countActiveInCategory(player.getUniqueId(), category.id)));
            ph.put("{limit}", limitText(category.maxActive));
            List<String> lore = new ArrayList<>(colored(category.lore));
            lore.add(Msg.text(plugin, "messages.lore.products", ph));
            lore.add(Msg.text(plugin, "messages.lore.category-active", ph));
            // Lore ends with one open line or the locked lines, depending on the category
            // permission.
            if (allowed(player, category.permission)) lore.add(Msg.text(plugin, "messages.lore.open-category", ph));
            else lore.addAll(Msg.lines(plugin, "messages.lore.category-locked", ph));
            inv.setItem(placed.getKey(), item(category.icon, category.headTexture, category.headOwner, category.displayName, lore));
            menu.entries.put(placed.getKey(), category.id);
        }
        // Filling runs after the entries are placed, because fill only covers empty slots.
        fill(inv, "main-menu");
        show(player, inv, MAIN);
    }

    private void openCategory(Player player, String categoryId) {
        if (refuseWhileLocked(player)) return;
        BoostManager boosts = plugin.getBoostManager();
        CategoryDef category = boosts.getCategory(categoryId);
        // The category can vanish from the catalog while a menu is open; illegal closes the stale
        // view.
        if (category == null) {
            illegal(player);
            return;
        }
        // Permission is checked again here, because the main menu can show categories the player
        // cannot open.
        if (!allowed(player, category.permission)) {
            deny(player, "messages.purchase.category-permission", Map.of("{category}", category.displayName, "{permission}", category.permission));
            return;
        }
        boolean hide = cfg().getBoolean("permissions.products.hide-without-permission");
        List<BoostDef> shown = new ArrayList<>();
        for (BoostDef def : boosts.getDefs().values()) {
            if (def.category.equals(category.id) && (!hide || allowed(player, def.permission))) shown.add(def);
        }
        if (shown.isEmpty()) {
            deny(player, "messages.errors.no-products", Map.of("{category}", category.displayName));
            return;
        }
        // The catalog map has no order, so products are sorted as BoostManager sorts categories.
        shown.sort(Comparator.comparingInt((BoostDef d) -> d.slot < 0 ? Integer.MAX_VALUE : d.slot)
                .thenComparing(d -> d.displayName.toLowerCase(Locale.ROOT))
                .thenComparing(d -> d.id));
        int size = menuSize("shop.product-menu-size", 54);
        // Default is size - 5, the middle of the bottom row: size 54 gives slot 49 (row 5, column
        // 4).
        int back = cfg().getInt("shop.back-slot", size - 5);
        if (back < 0 || back >= size) back = size - 5;
        Menu menu = new Menu(category.id);
        Inventory inv = create(menu, size, Msg.text(plugin, "gui.category-title", Map.of("{category}", category.displayName)));
        // The back slot is reserved, so no product is placed on it and the arrow set below never
        // covers a product.
        for (Map.Entry<Integer, BoostDef> placed : place(shown, d -> d.slot, size, "shop.product-slots", back).entrySet()) {
            BoostDef def = placed.getValue();
            inv.setItem(placed.getKey(), item(def.icon, def.headTexture, def.headOwner, def.displayName, productLore(player, def, category)));
            menu.entries.put(placed.getKey(), def.id);
        }
        inv.setItem(back, item(Material.ARROW, "", "", cfg().getString("gui.button.back"), List.of()));
        menu.buttons.put(back, "back");
        fill(inv, "product-menu");
        show(player, inv, category.id);
    }

    private void openConfirm(Player player, BoostDef def) {
        if (refuseWhileLocked(player)) return;
        Map<String, String> ph = productPlaceholders(player, def);
        Menu menu = new Menu(CONFIRM);
        Inventory inv = create(menu, CONFIRM_SIZE, Msg.text(plugin, "gui.confirm-title", ph));
        List<String> lore = details(def, ph);
        lore.addAll(Msg.lines(plugin, "messages.purchase.confirm-lore", ph));
        inv.setItem(CONFIRM_PRODUCT_SLOT, item(def.icon, def.headTexture, def.headOwner, def.displayName, lore));
        // onClick reads the product back from this slot, not from the menu id.
        menu.entries.put(CONFIRM_PRODUCT_SLOT, def.id);
        inv.setItem(CONFIRM_BUTTON_SLOT, item(Material.LIME_STAINED_GLASS_PANE, "", "",
                Msg.applyPlaceholders(cfg().getString("gui.button.confirm"), ph), Msg.lines(plugin, "gui.button.confirm-lore", ph)));
        menu.buttons.put(CONFIRM_BUTTON_SLOT, "confirm");
        inv.setItem(CANCEL_BUTTON_SLOT, item(Material.RED_STAINED_GLASS_PANE, "", "",
                Msg.applyPlaceholders(cfg().getString("gui.button.cancel"), ph), Msg.lines(plugin, "gui.button.cancel-lore", ph)));
        menu.buttons.put(CANCEL_BUTTON_SLOT, "cancel");
        fill(inv, "confirm-menu");
        // The debug label adds the product id, which the menu id itself does not carry.
        show(player, inv, CONFIRM + " " + def.id);
    }

    /** The product's lore, then one status line and one action line judged as BoostManager.tryPurchase judges. */
    private List<String> productLore(Player player, BoostDef def, CategoryDef category) {
        Map<String, String> ph = productPlaceholders(player, def);
        List<String> lore = details(def, ph);
        // Without the product permission only the locked lines are added, with no status or action
        // line.
        if (!allowed(player, def.permission)) {
            lore.addAll(Msg.lines(plugin, "messages.lore.product-locked", ph));
            return lore;
        }
        BoostManager boosts = plugin.getBoostManager();
        UUID uuid = player.getUniqueId();
        StackingMode mode = stackingMode();
        ActiveBoost own = boosts.getActiveBoost(uuid, def.id);
        ActiveBoost same = boosts.getActiveSameEffect(uuid, def);
        // A negative max-simultaneous is clamped to 0, which means no global limit.
        int max = Math.max(0, cfg().getInt("max-simultaneous", 0));
        String status;
        // The first matching case sets the status, so an active own boost hides every later check,
        // and the global limit is tested before the category limit.
        if (own != null) {
            status = "status-active";
            ph.put("{time}", BoostManager.formatDuration(own.remainingMs() / 1000L));
        } else if (same != null && cfg().getBoolean("same-effect.block-different-boosts")) {
            status = "status-same-effect";
            ph.put("{boost}", Msg.applyPlaceholders(cfg().getString("messages.lore.conflict-boost"), Map.of("{boost}", same.def.displayName)));
        } else if (boosts.hasBlockingExistingPotionEffect(player, def)) {
            status = "status-existing-effect";
        } else if (max > 0 && boosts.countActiveBoosts(uuid) >= max) {
            status = "status-limit";
            ph.put("{limit}", String.valueOf(max));
        } else if (category.maxActive > 0 && boosts.countActiveInCategory(uuid, category.id) >= category.maxActive) {
            status = "status-limit";
            ph.put("{limit}", String.valueOf(category.maxActive));
        } else {
            status = null;
        }
        // Free products never touch the economy; an active boost can still be refused for money.
        String moneyStatus = def.price <= 0.0 ? null
                : !plugin.isEconomyReady() ? "status-economy"
                : plugin.getEconomy().getBalance(player) < def.price ? "status-not-enough" : null;
        // A non-money status only refuses when the player's own boost is not active. For example,
        // own boost active at price 10 with balance 5: the status stays active, but the money
        // check refuses, so the action is cannot-buy.
        boolean refused = (status != null && own == null) || moneyStatus != null;
        // status-ready appears only when no check and no money rule applied.
        if (status == null) status = moneyStatus == null ? "status-ready" : moneyStatus;
        String action;
        // Under DENY an active own boost shows already-active, even when money would also refuse.
        if (own != null && mode == StackingMode.DENY) action = "already-active";
        else if (refused) action = "cannot-buy";
        else if (own == null) action = "click-to-buy";
        else action = rebuyExtends(own, def, mode) ? "click-to-extend" : "click-to-refresh";
        lore.add(Msg.text(plugin, "messages.lore." + status, ph));
        lore.add(Msg.text(plugin, "messages.lore." + action, ph));
        return lore;
    }

    /** The product's own lore, then what it applies, its level, duration, price and the balance (with an economy). */
    private List<String> details(BoostDef def, Map<String, String> ph) {
        List<String> lore = new ArrayList<>(colored(def.lore));
        lore.add(Msg.text(plugin, "messages.lore.applies", ph));
        lore.add(Msg.text(plugin, "messages.lore.level", ph));
        lore.add(Msg.text(plugin, "messages.lore.duration", ph));
        lore.add(Msg.text(plugin, "messages.lore.price", ph));
        // Without a ready economy the balance line is left out, matching the empty {balance}
        // placeholder.
        if (plugin.isEconomyReady()) lore.add(Msg.text(plugin, "messages.lore.balance", ph));
        return lore;
    }

    /** Whether a rebuy adds to the time left (EXTEND, or HYBRID under half a duration left) rather than restarting it. */
    private boolean rebuyExtends(ActiveBoost own, BoostDef def, StackingMode mode) {
        // With 300 seconds the threshold is 150000 ms: 120000 ms left extends and 200000 ms left
        // refreshes. Math.max keeps a zero-second product at a 500 ms threshold.
        return mode == StackingMode.EXTEND || (mode == StackingMode.HYBRID && own.remainingMs() < Math.max(1L, def.seconds) * 1000L / 2L);
    }

    private Map<String, String> productPlaceholders(Player player, BoostDef def) {
        CategoryDef category = plugin.getBoostManager().getCategory(def.category);
        Map<String, String> ph = new HashMap<>();
        ph.put("{boost}", def.displayName);
        ph.put("{product}", def.displayName);
        ph.put("{category}", category == null ? "" : category.displayName);
        ph.put("{permission}", def.permission);
        ph.put("{effect}", plugin.getBoostManager().capitalizeWords(def.type.getName()));
        ph.put("{level}", String.valueOf(def.amplifier + 1));
        ph.put("{roman}", Msg.roman(def.amplifier + 1));
        ph.put("{duration}", BoostManager.formatDuration(def.seconds));
        ph.put("{price}", money(def.price));
        // Without an economy {balance} is empty rather than a number.
        ph.put("{balance}", plugin.isEconomyReady() ? money(plugin.getEconomy().getBalance(player)) : "");
        return ph;
    }

    // ─── Clicks ──────────────────────────────────────────────────────────
    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Clicks are matched on the top inventory, so clicks in the player's own half of a shop
        // view are also caught.
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu menu)) return;
        // Cancelled everywhere while a menu is open, so shift-clicks from the player's own
        // inventory cannot move items into it either.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player player)) return;
        int slot = e.getRawSlot();
        // Raw slots at or beyond the top's size lie in the player's inventory, and negative ones
        // lie outside the window; both stay cancelled and are otherwise ignored.
        if (slot < 0 || slot >= top.getSize()) return;
        // A lock that starts while a menu is open closes it on the next click.
        if (plugin.isShopLocked()) {
            player.closeInventory();
            refuseWhileLocked(player);
            return;
        }
        String entry = menu.entries.get(slot);
        String button = menu.buttons.get(slot);
        // Filler and empty slots do nothing beyond the cancel above.
        if (entry == null && button == null) return;
        plugin.debug("gui", player.getName() + " clicked slot " + slot + " in menu " + menu.id);
        BoostManager boosts = plugin.getBoostManager();
        if (menu.id.equals(CONFIRM)) {
            // Clicking the product preview in the confirm menu does nothing.
            if (button == null) return;
            // The product is looked up again at click time, so one dropped from the catalog after
            // the menu opened ends in illegal.
            BoostDef def = boosts.getDefs().get(menu.entries.get(CONFIRM_PRODUCT_SLOT));
            if (def == null) {
                illegal(player);
                return;
            }
            sound(player, "click");
            if (button.equals("confirm")) confirm(player, def);
            else Msg.send(plugin, player, "messages.purchase.aborted", Map.of("{boost}", def.displayName));
            // Confirm and cancel both return to the category, which is rebuilt with current lore;
            // if the category is gone, openCategory reports it.
            openCategory(player, def.category);
            return;
        }
        sound(player, "click");
        // Only category menus carry a back button.
        if ("back".equals(button)) {
            openMain(player);
        } else if (menu.id.equals(MAIN)) {
            // openCategory repeats the lock, existence and permission checks for the clicked
            // category.
            openCategory(player, entry);
        } else {
            BoostDef def = boosts.getDefs().get(entry);
            // A product whose category left the catalog counts as stale too.
            if (def == null || boosts.getCategory(def.category) == null) {
                illegal(player);
            } else if (!allowed(player, def.permission)) {
                deny(player, "messages.purchase.product-permission", productPlaceholders(player, def));
            } else {
                openConfirm(player, def);
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (!(top.getHolder() instanceof Menu)) return;
        // Only a drag that touches a top-inventory slot is cancelled; a drag wholly inside the
        // player's inventory goes ahead.
        for (int slot : e.getRawSlots()) {
            if (slot < top.getSize()) {
                e.setCancelled(true);
                return;
            }
        }
    }

    private void confirm(Player player, BoostDef def) {
        // tryPurchase returns null on success and the refusal text otherwise.
        String result = plugin.getBoostManager().tryPurchase(player, def.id);
        if (result != null) {
            Msg.send(plugin, player, result);
            sound(player, "deny");
            return;
        }
        Msg.send(plugin, player, "messages.purchase.success",
                Map.of("{boost}", def.displayName, "{price}", money(def.price), "{duration}", BoostManager.formatDuration(def.seconds)));
        sound(player, "purchase");
        plugin.debug("gui", player.getName() + " bought " + def.id + " through the confirm menu.");
    }

    // ─── Helpers ─────────────────────────────────────────────────────────
    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    private boolean refuseWhileLocked(Player player) {
        // Returns true when the player was refused, so callers stop there.
        if (!plugin.isShopLocked()) return false;
        deny(player, "messages.errors.shop-unavailable", null);
        return true;
    }

    private void deny(Player player, String path, Map<String, String> placeholders) {
        Msg.send(plugin, player, path, placeholders);
        sound(player, "deny");
    }

    /** A click on an entry no longer in the catalog: the stale menu closes. */
    private void illegal(Player player) {
        player.closeInventory();
        deny(player, "messages.purchase.illegal", null);
    }

    private boolean allowed(Player player, String permission) {
        // An empty node means the entry is open to everyone.
        return permission.isEmpty() || player.hasPermission(permission);
    }

    private Inventory create(Menu menu, int size, String title) {
        // The Menu is made the holder here, which is how onClick and onDrag recognize the shop's
        // inventories.
        menu.inventory = Bukkit.createInventory(menu, size, title);
        return menu.inventory;
    }

    private void show(Player player, Inventory inv, String what) {
        player.openInventory(inv);
        sound(player, "open");
        plugin.debug("gui", "Opened menu " + what + " for " + player.getName() + ".");
    }

    /** Whole rows of 9 up to 54, else the fallback (ConfigDiagnostics' rule). */
    private int menuSize(String path, int fallback) {
        int size = cfg().getInt(path, fallback);
        // 45 is kept; 40 (not a whole row) and 63 (over 54) fall back.
        return size < 9 || size > 54 || size % 9 != 0 ? fallback : size;
    }

    private StackingMode stackingMode() {
        try {
            // Any failure to parse, such as an unknown mode name, falls back to DENY.
            return StackingMode.valueOf(cfg().getString("stacking-mode", "DENY").trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return StackingMode.DENY;
        }
    }

    private String limitText(int limit) {
        // 0 or a negative limit shows the configured unlimited text.
        return limit > 0 ? String.valueOf(limit) : cfg().getString("messages.lore.unlimited");
    }

    private String money(double amount) {
        // Without an economy the amount is shown with two decimals, e.g. 12.5 becomes "12.50".
        return plugin.isEconomyReady() ? plugin.getEconomy().format(amount) : String.format(Locale.ROOT, "%.2f", amount);
    }

    private List<String> colored(List<String> lines) {
        return lines.stream().map(Msg::color).toList();
    }

    /**
     * Each entry takes its own slot when inside the menu and free, else the next free slot of the
     * layout list at layoutPath, else of the inner area inside the outer ring; reserved stays empty.
     */
    private <T> Map<Integer, T> place(List<T> entries, ToIntFunction<T> ownSlot, int size, String layoutPath, int reserved) {
        Map<Integer, T> placed = new LinkedHashMap<>();
        List<T> rest = new ArrayList<>();
        for (T entry : entries) {
            int slot = ownSlot.applyAsInt(entry);
            // The first entry wins a contested slot. If two categories both ask for slot 10, the
            // earlier one in the list keeps it and the later one is placed automatically.
            if (slot >= 0 && slot < size && slot != reserved && !placed.containsKey(slot)) placed.put(slot, entry);
            else rest.add(entry);
        }
        // The configured layout slots come first and the inner area is appended after them;
        // LinkedHashSet keeps that order and drops repeats.
        Set<Integer> free = new LinkedHashSet<>(layoutSlots(layoutPath, size));
        int rows = size / 9;
        // The inner area skips the first and last rows and columns: size 36 (4 rows) yields 10-16
        // and 19-25, while size 9 yields none.
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9, col = slot % 9;
            if (row > 0 && row < rows - 1 && col > 0 && col < 8) free.add(slot);
        }
        free.remove(reserved);
        free.removeAll(placed.keySet());
        Iterator<Integer> slots = free.iterator();
        for (T entry : rest) {
            // Once free slots run out, the remaining entries are left out of the menu and only a
            // debug line notes how many.
            if (!slots.hasNext()) {
                plugin.debug("gui", "No free slot left in a menu of size " + size + "; " + (entries.size() - placed.size()) + " entries not shown.");
                break;
            }
            placed.put(slots.next(), entry);
        }
        return placed;
    }

    /** Numbers and ranges, comma separated; a reversed range is read forwards; slots outside the menu are skipped. */
    private List<Integer> layoutSlots(String path, int size) {
        List<Integer> slots = new ArrayList<>();
        for (String line : cfg().getStringList(path)) {
            // One list line may hold several tokens: "10-12, 20" yields 10, 11, 12 and 20.
            for (String token : line.split(",")) {
                token = token.trim();
                if (token.isEmpty()) continue;
                try {
                    // A token such as "-3" reads as a range with an empty start, fails to parse
                    // and is skipped.
                    int dash = token.indexOf('-');
                    int start = Integer.parseInt((dash < 0 ? token : token.substring(0, dash)).trim());
                    int end = dash < 0 ? start : Integer.parseInt(token.substring(dash + 1).trim());
                    // "16-10" is read as 10 through 16.
                    for (int slot = Math.min(start, end); slot <= Math.max(start, end); slot++) {
                        if (slot >= 0 && slot < size) slots.add(slot);
                    }
                } catch (NumberFormatException ex) {
                    plugin.debug("gui", "Skipped slot token '" + token + "' in " + path + ".");
                }
            }
        }
        return slots;
    }

    /** Empty slots get the filler; with frame, the outer ring, inside and corners get their own materials. */
    private void fill(Inventory inv, String menuSwitch) {
        // Both the global switch and the per-menu switch must be on.
        if (!cfg().getBoolean("shop.filler.enabled") || !cfg().getBoolean("shop.filler." + menuSwitch)) return;
        Material base = material(cfg().getString("shop.filler.material"), Material.BLACK_STAINED_GLASS_PANE);
        boolean frame = cfg().getBoolean("shop.filler.frame");
        // Border, background and accent each default to the base material when unset or unusable.
        Material border = material(cfg().getString("shop.filler.border-material"), base);
        Material background = material(cfg().getString("shop.filler.background-material"), base);
        Material accent = material(cfg().getString("shop.filler.accent-material"), base);
        String name = cfg().getString("shop.filler.name");
        int rows = inv.getSize() / 9;
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (inv.getItem(slot) != null) continue;
            boolean edgeRow = slot / 9 == 0 || slot / 9 == rows - 1, edgeCol = slot % 9 == 0 || slot % 9 == 8;
            // With frame on in a 27-slot menu, empty slot 0 (a corner) gets accent, slot 4 (top
            // edge) gets border and slot 13 (inside) gets background.
            Material m = !frame ? base : edgeRow && edgeCol ? accent : edgeRow || edgeCol ? border : background;
            inv.setItem(slot, item(m, "", "", name, List.of()));
        }
    }

    private Material material(String raw, Material fallback) {
        Material material = MaterialSafety.matchItem(raw);
        // A name that matches no usable item material falls back to the given default.
        return MaterialSafety.isUsableItem(material) ? material : fallback;
    }

    private ItemStack item(Material material, String headTexture, String headOwner, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Some materials carry no meta; the bare stack is returned with no name or lore.
        if (meta == null) return item;
        meta.setDisplayName(Msg.color(name));
        meta.setLore(lore);
        // Only skull items use the head texture or owner; for other materials both are ignored.
        if (meta instanceof SkullMeta skull) head(skull, headTexture.trim(), headOwner.trim());
        item.setItemMeta(meta);
        return item;
    }

    /** head-texture wins over head-owner: a Base64 textures value, base64:<value>, or an http(s) texture URL. */
    private void head(SkullMeta skull, String texture, String owner) {
        if (!texture.isEmpty()) {
            URL url = skinUrl(texture);
            if (url != null) {
                // The profile UUID is derived from the texture text, so the same texture always
                // yields the same profile id.
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)), null);
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(url);
                profile.setTextures(textures);
                skull.setOwnerProfile(profile);
                return;
            }
            plugin.debug("gui", "Could not read head-texture '" + texture + "'.");
        }
        // The owner is used only when no texture was given or the texture could not be read.
        if (owner.isEmpty()) return;
        try {
            // The owner is tried first as a UUID and, when it does not parse as one, as a player
            // name.
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(owner)));
        } catch (IllegalArgumentException notUuid) {
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
        }
    }

    private URL skinUrl(String texture) {
        try {
            String lower = texture.toLowerCase(Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) return URI.create(texture).toURL();
            // The prefix check ignores case, and the text after the prefix is trimmed before
            // decoding.
            String value = lower.startsWith("base64:") ? texture.substring("base64:".length()).trim() : texture;
            // The value is the standard texture property: JSON holding textures.SKIN.url.
            Matcher matcher = SKIN_URL.matcher(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
            return matcher.find() ? URI.create(matcher.group(1)).toURL() : null;
        } catch (Exception ex) {
            // Bad Base64, JSON without a skin url, or a malformed url all return null, which lets
            // head fall back to the owner.
            return null;
        }
    }

    /** sounds.<key> as SOUND:volume:pitch; a disabled or unknown entry stays silent. */
    private void sound(Player player, String key) {
        String raw = cfg().getString("sounds." + key);
        if (raw == null || raw.isBlank() || Msg.isDisabled(raw)) return;
        try {
            String[] parts = raw.split(":");
            Sound sound = Sound.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
            // Volume and pitch default to 1.0 and are clamped, so "NAME:10:3" plays at volume 5
            // and pitch 2.
            float volume = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 1.0F;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 1.0F;
            player.playSound(player.getLocation(), sound, Math.max(0.0F, Math.min(5.0F, volume)), Math.max(0.5F, Math.min(2.0F, pitch)));
        } catch (Exception ex) {
            plugin.debug("gui", "Skipped sound '" + raw + "' for sounds." + key + ".");
        }
    }
}
