// Stand-in for the Vault plug-in: registers the in-memory economy as Vault's economy provider when it enables.
package standin;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInVault extends JavaPlugin {
    /**
     * Vault's Economy is an interface, but this stub constructs it directly.
     */
    private final Economy economy = new Economy();

    @Override
    public void onEnable() {
        setEconomyRegistered(true);
    }

    public Economy getEconomy() {
        return economy;
    }

    /** Registers or unregisters the economy provider, as an economy plug-in coming and going does. */
    public void setEconomyRegistered(boolean registered) {
        boolean present = getServer().getServicesManager().getRegistration(Economy.class) != null;
        if (registered && !present) {
            getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        } else if (!registered && present) {
            getServer().getServicesManager().unregister(Economy.class, economy);
        }
    }
}
