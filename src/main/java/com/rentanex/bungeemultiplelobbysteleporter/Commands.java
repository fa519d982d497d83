/*
 * Handles the lobby command, also registered as hub, by sending a player to a randomly chosen
 * lobby server from the plugin's configuration. It first refuses when the player's current server
 * is on the disabled list or is already one of the lobbies, replying with the configured message
 * where {SERVER} becomes the current server name. Senders that are not players get a fixed red
 * error instead.
 */
package com.rentanex.bungeemultiplelobbysteleporter;

import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Commands extends Command {
    /**
     * Read on every execution, so each command sees the settings held by the plugin's loaded
     * config.
     */
    private final Main plugin;

    public Commands(Main plugin) {
        super("lobby", "", "hub");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;

            List<String> serversToSend = plugin.getServersToSend();
            List<String> disabledServers = plugin.getServersDoesntWork();

            // The pick happens before the checks below; nextInt(size) yields 0 to size-1, so three
            // lobbies give index 0, 1 or 2, and an empty lobby-servers list makes nextInt throw
            // IllegalArgumentException.
            String randomServer = serversToSend.get(new Random().nextInt(serversToSend.size()));

            // The disabled check runs first, so a server listed both as disabled and as a lobby
            // gets the disabled message.
            if (plugin.getServersDoesntWork() != null && disabledServers
                    .contains(player.getServer().getInfo().getName())) {
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',
                        plugin.getServersDoesntWorkMessage().replace("{SERVER}",
                                player.getServer().getInfo().getName()))));
                return;
            }


            if (serversToSend.contains(player.getServer().getInfo().getName())) {
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getAlreadyConnectedMessage().replace("{SERVER}", player.getServer().getInfo().getName()))));
                return;
            }
            // The configured name must match a server defined on the proxy for a target to be
            // found.
            ServerInfo target = ProxyServer.getInstance().getServerInfo(randomServer);

            player.connect(target);
            // The send message goes out right after the connect request, without waiting for the
            // connection's outcome.
            player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getSendMessage().replace("{SERVER}", target.getName()))));
        } else {
            sender.sendMessage(new TextComponent(ChatColor.RED + "You are not a player!"));
        }

    }
}
