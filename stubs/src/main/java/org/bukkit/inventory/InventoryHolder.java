// Stand-in for the Bukkit API, written for this project.
package org.bukkit.inventory;

public interface InventoryHolder {
}
