/*
 * Tests drive Main through a mocked BungeeCord proxy: a deep-stub ProxyServer set as the global
 * instance, a real PluginManager, and a partial mock of Main whose proxy, logger, description and
 * latest-version getters are stubbed before onEnable runs. Each test first calls enable. The hub
 * helper then dispatches the command as a given sender and returns the plain text of the one
 * message sent back.
 */
package com.rentanex.bungeemultiplelobbysteleporter;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;
import org.yaml.snakeyaml.Yaml;

class MainTest {
    /**
     * Static because the global instance is set once, in the static block, and every test shares
     * it.
     */
    static final ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
    @TempDir
    File plugins;
    /**
     * Real methods run, so onEnable executes the plugin's own code. The getters are stubbed with
     * doReturn so that stubbing does not call the real method.
     */
    final Main plugin = mock(Main.class, CALLS_REAL_METHODS);
    final Logger logger = mock(Logger.class);
    final ProxiedPlayer player = mock(ProxiedPlayer.class, RETURNS_DEEP_STUBS);
    /**
     * A real manager, so the commands that onEnable registers really dispatch.
     */
    final PluginManager manager = new PluginManager(proxy);

    static {
        ProxyServer.setInstance(proxy);
        // Every look-up builds a new ServerInfo mock named after the requested server, so tests
        // compare targets by name, not identity.
        when(proxy.getServerInfo(anyString()))
                .then(call -> when(mock(ServerInfo.class).getName()).thenReturn(call.getArgument(0)).getMock());
    }

    // Enables the plugin as the proxy does, with the update look-up answering latest.
    void enable(String latest) {
        when(proxy.getPluginsFolder()).thenReturn(plugins);
        when(proxy.getPluginManager()).thenReturn(manager);
        doReturn(proxy).when(plugin).getProxy();
        doReturn(logger).when(plugin).getLogger();
        // The description comes from the plugin.yml on the test classpath, the same file the proxy
        // would read.
        doReturn(new Yaml().loadAs(getClass().getResourceAsStream("/plugin.yml"), PluginDescription.class))
                .when(plugin).getDescription();
        doReturn(latest).when(plugin).getLatestVersion();
        plugin.onEnable();
    }

    String hub(CommandSender sender, String server) {
        // Deep stubs let this chain be stubbed, so the plugin sees the player on server.
        when(player.getServer().getInfo().getName()).thenReturn(server);
        assertTrue(manager.dispatchCommand(sender, "hub"));
        ArgumentCaptor<BaseComponent> message = ArgumentCaptor.forClass(BaseComponent.class);
        // Fails unless exactly one BaseComponent message reached the sender.
        verify(sender).sendMessage(message.capture());
        return message.getValue().toPlainText();
    }

    @Test
    void enableCopiesAndLoadsConfigAndRegistersCommandsAndMetrics() {
        enable("1.0");
        // These names come from the default config that onEnable copies into the empty plugins
        // folder.
        assertEquals(Arrays.asList("lobby", "hub"), plugin.getServersToSendCommands());
        assertTrue(manager.isExecutableCommand("lobby", player));
        // Only exists if the Metrics subclass started bStats.
        assertTrue(new File(plugins, "bStats/config.yml").exists());
    }

    @Test
    void editedConfigIsKeptAndCanTurnOffTheUpdateCheck() throws Exception {
        File config = new File(plugins, "BungeeMultipleLobbysTeleporter/config.yml");
        config.getParentFile().mkdir();
        // The config already exists with just two keys, so onEnable must load it rather than
        // overwrite it.
        Files.write(config.toPath(), "message: 'To {SERVER}'\nupdate-checker: false\n".getBytes());
        enable("1.0");
        assertEquals("To {SERVER}", plugin.getSendMessage());
        // With update-checker false the version is never looked up.
        verify(plugin, never()).getLatestVersion();
    }

    @Test
    void hubSendsAPlayerToARandomLobby() {
        enable("1.0");
        String message = hub(player, "survival");
        ArgumentCaptor<ServerInfo> target = ArgumentCaptor.forClass(ServerInfo.class);
        verify(player).connect(target.capture());
        // With target lobby2, for example, the message is "§aSending you to §elobby2§a.".
        assertEquals("§aSending you to §e" + target.getValue().getName() + "§a.", message);
        assertTrue(plugin.getServersToSend().contains(target.getValue().getName()));
    }

    @ParameterizedTest
    @CsvSource({"login, §cThis command is disabled on §elogin§c.",
            "lobby2, §cYou are already connected to the lobby §elobby2§c.", ", §cYou are not a player!"})
    void hubLeavesPlayersOnDisabledServersAndLobbiesAndRefusesTheConsole(String server, String expected) {
        enable("1.0");
        assertEquals(expected, hub(server == null ? mock(CommandSender.class) : player, server));
        verify(player, never()).connect(any(ServerInfo.class));
    }

    @ParameterizedTest
    @CsvSource({"1.0, You have the latest version", "2.0, Please update", "'', Please update"})
    void updateCheckComparesThePublishedVersion(String latest, String expected) {
        enable(latest);
        // contains matches a substring of the logged line.
        verify(logger, atLeastOnce()).info(contains(expected));
    }
}
