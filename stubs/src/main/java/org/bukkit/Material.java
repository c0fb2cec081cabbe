// Stand-in for the Bukkit API, written for this project.
package org.bukkit;

public enum Material {
    AIR, PAPER, WRITABLE_BOOK, WRITTEN_BOOK, LIME_DYE, NAME_TAG;

    public boolean isAir() {
        return this == AIR;
    }
}
