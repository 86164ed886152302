package com.galveren;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Message helpers: texts come from config.yml, placeholders are filled, then colours go through
 * App.hex. A text that is blank or switched off (see isDisabled) is not sent.
 */
final class Msg {
    /**
     * Words are matched after trimming and lower-casing, so " Off " and "NONE" also switch a text
     * off.
     */
    private static final Set<String> DISABLED_WORDS = Set.of("none", "off", "disabled", "false");
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private Msg() {
    }

    static String prefix(App plugin) {
        return color(plugin.getConfig().getString("messages.prefix"));
    }

    /** True for a text that switches its feature off: none, off, disabled or false. A blank text is not. */
    static boolean isDisabled(String text) {
        // Locale.ROOT keeps the lower-casing the same whatever the server's default locale is.
        return text != null && DISABLED_WORDS.contains(text.trim().toLowerCase(Locale.ROOT));
    }

    static String applyPlaceholders(String template, Map<String, String> placeholders) {
        // A null template, as for a path missing from config.yml, becomes "" so callers never get
        // null.
        if (template == null) return "";
        String out = template;
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Keys are replaced one after another in map order, so a filled value that
                // contains a later key is replaced again. A null value becomes "".
                out = out.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return out;
    }

    /** A potion level (amplifier + 1) as a Roman numeral, I to X; any other level as plain digits. */
    static String roman(int level) {
        // For example 3 gives "III", while 11 gives "11" and 0 gives "0".
        return level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level);
    }

    static String color(String text) {
        return App.hex(text);
    }

    /** The config text at path with its placeholders filled and colours applied. */
    static String text(App plugin, String path, Map<String, String> placeholders) {
        return color(applyPlaceholders(plugin.getConfig().getString(path), placeholders));
    }

    /** Each line of the config list at path, filled and coloured. */
    static List<String> lines(App plugin, String path, Map<String, String> placeholders) {
        return plugin.getConfig().getStringList(path).stream().map(line -> color(applyPlaceholders(line, placeholders))).toList();
    }

    /** Sends the text with the chat prefix. */
    static void send(App plugin, CommandSender to, String text) {
        // A blank or switching-off text sends nothing, not even the prefix.
        if (to == null || text == null || text.isBlank() || isDisabled(text)) return;
        to.sendMessage(prefix(plugin) + color(text));
    }

    /** Sends the config text at path with its placeholders filled and the chat prefix. */
    static void send(App plugin, CommandSender to, String path, Map<String, String> placeholders) {
        // isDisabled sees the filled text, so a template that fills to "off" is dropped too.
        send(plugin, to, applyPlaceholders(plugin.getConfig().getString(path), placeholders));
    }

    static void actionBar(Player player, String text) {
        if (player == null || text == null) return;
        // Unlike send, this adds no prefix and does not check isDisabled.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(color(text)));
    }
}
