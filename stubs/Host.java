// Stand-in for the BungeeCord proxy: bungeecord-api's own PluginManager loads the jars in plugins/. A player
// joins on the server of his first input line and stays where commands connect him.
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.plugin.PluginManager;

public class Host {
    static final Map<String, ServerInfo> servers = new HashMap<>(), playerServers = new HashMap<>();
    static PluginManager plugins;

    static <T> T stub(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    static Object player(String name, Method method, Object[] args) {
        switch (method.getName()) {
            case "getServer": return stub(Server.class, (s, m, a) -> playerServers.get(name)); // getInfo
            case "sendMessage": // the proxy's own messages are strings
                Object text = args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toLegacyText() : args[0];
                System.out.println(name + ": " + text);
                return null;
            case "connect":
                playerServers.put(name, (ServerInfo) args[0]);
                System.out.println(name + " -> " + ((ServerInfo) args[0]).getName());
                return null;
            // Any other player method throws here, unlike a real BungeeCord player, which
            // implements them all.
            default: throw new UnsupportedOperationException(method.getName());
        }
    }

    static Object proxy(Method method, Object[] args) {
        switch (method.getName()) {
            case "getLogger": return java.util.logging.Logger.getLogger("Proxy");
            case "getPluginsFolder": return new File("plugins");
            case "getPluginManager": return plugins;
            case "getServerInfo": return servers.get(args[0]);
            // No command is ever disabled here, whereas the real proxy takes its disabled commands
            // from its config.
            case "getDisabledCommands": return Collections.emptySet();
            // Every config getter answers false in this stub, so command logging is off.
            case "getConfig": return stub(ProxyConfig.class, (c, m, a) -> false); // isLogCommands
            default: throw new UnsupportedOperationException(method.getName());
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        // The host ends on an uncaught error, which bStats' thread would otherwise outlive.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); System.exit(1); });
        ProxyServer.setInstance(new ByteBuddy().subclass(ProxyServer.class).method(ElementMatchers.isAbstract())
                .intercept(InvocationHandlerAdapter.of((p, m, a) -> proxy(m, a))).make()
                .load(Host.class.getClassLoader()).getLoaded().getConstructor().newInstance());
        for (String name : args) {
            servers.put(name, stub(ServerInfo.class, (p, m, a) -> name)); // getName
        }
        plugins = new PluginManager(ProxyServer.getInstance());
        plugins.detectPlugins(new File("plugins"));
        plugins.loadPlugins();
        plugins.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ", 3);
            if (words[0].equals("console")) {
                plugins.dispatchCommand(stub(CommandSender.class, (p, m, a) -> player("console", m, a)), line.substring(8));
            } else {
                playerServers.putIfAbsent(words[0], servers.get(words[1]));
                plugins.dispatchCommand(stub(ProxiedPlayer.class, (p, m, a) -> player(words[0], m, a)), words[2]);
            }
        }
        System.exit(0);
    }
}
