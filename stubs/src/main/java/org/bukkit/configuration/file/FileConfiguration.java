// Stand-in for the Bukkit API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.Configuration;

public abstract class FileConfiguration implements Configuration {
    final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public abstract FileConfigurationOptions options();

    abstract String saveToString();

    /**
     * Takes null, and throws on anything but a FileConfiguration, while Bukkit accepts any
     * Configuration and rejects null.
     */
    public void setDefaults(Configuration defaults) {
        this.defaults = (FileConfiguration) defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    public Object get(String path) {
        Object value = own(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    // With a default given, only the values set here count, not the defaults.
    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean value ? value : def;
    }

    /**
     * Ignores copyDefaults, while Bukkit's isSet counts default values whenever copyDefaults is
     * on.
     */
    public boolean isSet(String path) {
        return own(path) != null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(parts[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            section.put(parts[parts.length - 1], value);
        }
    }

    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString());
    }

    // What save writes: with copyDefaults, the defaults fill in what is not set here.
    Map<String, Object> values() {
        return options().copyDefaults && defaults != null ? merge(defaults.values(), root) : root;
    }

    private Object own(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(part) : null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> result = new LinkedHashMap<>(base);
        over.forEach((key, value) -> result.merge(key, value, (old, mine) -> old instanceof Map && mine instanceof Map
                ? merge((Map<String, Object>) old, (Map<String, Object>) mine) : mine));
        return result;
    }
}
