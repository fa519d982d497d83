package com.rentanex.bungeemultiplelobbysteleporter.metrics;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Starts bStats for the plugin; bStats itself is shaded and relocated into this package.
 */
public class Metrics extends org.bstats.bungeecord.Metrics {
    // The id that bStats gives this plugin when it is registered there.
    private static final int SERVICE_ID = 0;

    public Metrics(Plugin plugin) {
        super(plugin, SERVICE_ID);
    }
}
