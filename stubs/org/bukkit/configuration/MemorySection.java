// Stand-in for the Paper API (org.bukkit.configuration.MemorySection): values kept in order; a missing value
// read without a default of the caller's falls back to the root's defaults, as in Bukkit.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;

    protected MemorySection() {
        this(null, "");
    }

    protected MemorySection(MemorySection parent, String path) {
        this.parent = parent;
        this.path = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection section) {
                section.getValues(true).forEach((key, value) -> result.put(entry.getKey() + "." + key, value));
            }
        }
        return result;
    }

    @Override
    public Object get(String path) {
        MemorySection root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        Configuration defaults = root instanceof Configuration configuration ? configuration.getDefaults() : null;
        String fullPath = this.path.isEmpty() ? path : this.path + "." + path;
        return get(path, defaults == null ? null : defaults.get(fullPath));
    }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                // A Map passed to set becomes a nested section here, while Bukkit's set stores the
                // Map unchanged and converts maps to sections only when YAML is loaded.
                map.put(path, value instanceof Map<?, ?> values ? section(path, values) : value);
            }
            return;
        }
        String key = path.substring(0, dot);
        if (!(map.get(key) instanceof MemorySection)) {
            map.put(key, new MemorySection(this, fullPath(key)));
        }
        ((MemorySection) map.get(key)).set(path.substring(dot + 1), value);
    }

    // a nested map as read from YAML becomes a section
    protected MemorySection section(String key, Map<?, ?> values) {
        MemorySection section = new MemorySection(this, fullPath(key));
        values.forEach((childKey, childValue) -> section.set(String.valueOf(childKey), childValue));
        return section;
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    // the values as plain nested maps, for writing
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return result;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                // Every element that is not null and not a map is kept through toString, nested
                // lists included, while Bukkit keeps only strings and primitive wrappers.
                if (element != null && !(element instanceof Map)) {
                    result.add(element.toString());
                }
            }
        }
        return result;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // A section that exists only in the defaults is returned here as the defaults' own
        // section, while Bukkit creates an empty section at that path and returns that one.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + toMap();
    }
}
