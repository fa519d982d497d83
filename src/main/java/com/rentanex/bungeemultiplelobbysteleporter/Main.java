/*
 * Starts the plugin by registering the lobby command, ensuring a config.yml exists in the data
 * folder, loading it, optionally checking for updates and starting metrics. On first start the
 * bundled default config is copied out, so later starts keep the administrator's edits. The
 * getters read keys from the Configuration loaded during enable, so they need onEnable to have run
 * first. The update check POSTs to a remote endpoint, takes the first response line as the newest
 * version and logs notices comparing it with this plugin's declared version.
 */
package com.rentanex.bungeemultiplelobbysteleporter;

import com.rentanex.bungeemultiplelobbysteleporter.metrics.Metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
    private Configuration config;
    private Metrics metrics;

    @Override
    public void onEnable() {

        // Commands keeps this instance and calls the getters below whenever the command runs.
        getProxy().getPluginManager().registerCommand(this, new Commands(this));

        if (!getDataFolder().exists()) {

            // mkdir creates only this one directory level and its boolean result is ignored.
            getDataFolder().mkdir();

        }

        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // Guarded by the exists check because Files.copy refuses to overwrite an existing
            // file; if copying fails the error is printed and the load below then fails too.
            try (InputStream in = getResourceAsStream("config.yml")) {

                Files.copy(in, configFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException exception) {
            // Turns a load failure into an unchecked exception that stops enabling; the underlying
            // IOException is not attached as the cause.
            throw new RuntimeException("Could not load config file");
        }

        // A missing update-checker key reads as false, which skips the check.
        if (config.getBoolean("update-checker")) {
            // Runs on the enabling thread, so startup waits for the HTTP request to finish.
            checkLastUpdate();
        }

        metrics = new Metrics(this);
    }

    public String getSendMessage() {
        return config.getString("message");
    }

    public String getAlreadyConnectedMessage() {
        return config.getString("already-connected");
    }

    public String getServersDoesntWorkMessage() {
        return config.getString("disabled-server-message");
    }

    public List<String> getServersToSend() {
        return config.getStringList("lobby-servers");
    }

    public List<String> getServersToSendCommands() {
        return config.getStringList("hub-commands");
    }

    public List<String> getServersDoesntWork() {
        return config.getStringList("disabled-servers");
    }

    // Asks the Spigot API for the latest published version of this resource
    public String getLatestVersion() {
        // Stays empty if the request fails, and the caller then treats that as a version mismatch.
        String versionlast = "";
        try {
            String data = "key=YOUR_SPIGOT_API_KEY&resource=70011";
            HttpURLConnection con = (HttpURLConnection) new URL(
                    "https://api.spigotmc.org/legacy/update.php?resource=70011").openConnection();
            // Needed before getOutputStream so the form data can be written as the POST body.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            try (OutputStream out = con.getOutputStream()) {
                out.write(data.getBytes("UTF-8"));
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                // Only the first line is read; an empty response leaves null here.
                versionlast = in.readLine();
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return versionlast;
    }

    public void checkLastUpdate() {
        String versionlast = getLatestVersion();

        String currentversion = this.getDescription().getVersion();
        // Any mismatch triggers the notice, including an empty or null result from a failed
        // request; for example current 1.2 and remote 1.3 print three warning lines framed by
        // blank lines.
        if (!currentversion.equals(versionlast)) {

            getLogger().info("");

            getLogger().info(ChatColor.DARK_GRAY
                    + "[BungeeMultipleLobbysTeleporter] " + ChatColor.RED + "Please update this plugin at: https://www.spigotmc.org/resources/70011/");
            getLogger().info(ChatColor.DARK_GRAY
                    + "[BungeeMultipleLobbysTeleporter] " + ChatColor.RED + "Please update this plugin at: https://www.spigotmc.org/resources/70011/");
            getLogger().info(ChatColor.DARK_GRAY
                    + "[BungeeMultipleLobbysTeleporter] " + ChatColor.RED + "Please update this plugin at: https://www.spigotmc.org/resources/70011/");

            getLogger().info("");
        } else {

            getLogger().info(ChatColor.DARK_GRAY
                    + "[BungeeMultipleLobbysTeleporter] You have the latest version of the plugin.");
        }
    }
}
