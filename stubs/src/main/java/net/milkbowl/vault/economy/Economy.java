// Stand-in for Vault's API (net.milkbowl.vault.economy.Economy): a plain in-memory economy that the stand-in Vault
// registers as the provider. Accounts start at 0; a withdrawal beyond the balance fails.
package net.milkbowl.vault.economy;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public class Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public boolean isEnabled() {
        // Always true here, whereas in Vault the economy plug-in that implements this interface
        // decides.
        return true;
    }

    public String getName() {
        return "StandInEconomy";
    }

    public String format(double amount) {
        // A fixed dollar format; in Vault the implementing economy plug-in chooses the format.
        return String.format(Locale.ROOT, "$%,.2f", amount);
    }

    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }
}
