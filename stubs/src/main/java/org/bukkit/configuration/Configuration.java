// Stand-in for the Bukkit API, written for this project.
package org.bukkit.configuration;

public interface Configuration {
}
