// Stand-in for the Paper API (org.bukkit.plugin.Plugin).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    String getName();

    Logger getLogger();
}
