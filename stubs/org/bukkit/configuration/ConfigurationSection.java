// Stand-in for the Paper API (org.bukkit.configuration.ConfigurationSection): dotted paths into nested sections.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    List<String> getStringList(String path);

    boolean isList(String path);

    boolean isString(String path);

    ConfigurationSection getConfigurationSection(String path);
}
