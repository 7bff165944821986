/*
 * Stand-in for the BungeeCord proxy program (net.md_5.bungee.BungeeCord), which no reachable
 * registry serves. It is not the proxy: it loads plugins/ with the API's real PluginManager, as the
 * proxy does, and feeds the plug-ins pings, logins, players and commands typed on standard input.
 * Members that nothing here calls do nothing or return null.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.ServerPing.PlayerInfo;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

	private static BungeeCord instance;

	private final PrintStream out;
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager;
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console;
	private final ProxyConfig config;

	public static BungeeCord getInstance() {
		return instance;
	}

	/** Loads the jars in plugins/ of the working folder and enables them; what happens goes to out. */
	public BungeeCord(PrintStream out) {
		this.out = out;
		instance = this;
		// The API takes one instance per JVM; a later stand-in (tests) keeps the first one there.
		if(ProxyServer.getInstance() == null) {
			ProxyServer.setInstance(this);
		}
		pluginManager = new PluginManager(this);
		console = connection(CommandSender.class, "CONSOLE", null);
		config = connection(ProxyConfig.class, "config", null);
		File plugins = getPluginsFolder();
		plugins.mkdirs();
		pluginManager.detectPlugins(plugins);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		BungeeCord proxy = new BungeeCord(System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null;) {
			proxy.console(line);
		}
	}

	/** One console line: ping, login NAME, join NAME [PERMISSION...], as NAME COMMAND [ARGS], else a console command. */
	public void console(String line) {
		List<String> words = Arrays.asList(line.trim().split(" +"));
		String name = words.size() > 1 ? words.get(1) : "";
		switch(words.get(0)) {
			case "":
				return;
			case "ping":
				ServerPing ping = new ServerPing(new ServerPing.Protocol("BungeeCord stand-in", getProtocolVersion()),
						new ServerPing.Players(getConfig().getPlayerLimit(), getOnlineCount(), null), "A BungeeCord stand-in", (Favicon) null);
				ping = pluginManager.callEvent(new ProxyPingEvent(null, ping, (result, error) -> {})).getResponse();
				out.println("motd: " + ping.getDescription());
				out.println("version: " + ping.getVersion().getName() + " (protocol " + ping.getVersion().getProtocol() + ")");
				out.println("players: " + ping.getPlayers().getOnline() + "/" + ping.getPlayers().getMax());
				for(PlayerInfo info : ping.getPlayers().getSample() == null ? new PlayerInfo[0] : ping.getPlayers().getSample()) {
					for(String hover : info.getName().split("\n")) {
						out.println("hover: " + hover);
					}
				}
				out.println("icon: " + (ping.getFaviconObject() == null ? "none" : "set"));
				return;
			case "login":
				LoginEvent login = pluginManager.callEvent(new LoginEvent(connection(PendingConnection.class, name, null), (result, error) -> {}));
				out.println(name + (login.isCancelled() ? " refused: " + text(login.getReason()) : " let in"));
				return;
			case "join":
				players.put(name, connection(ProxiedPlayer.class, name, words.subList(2, words.size())));
				out.println(name + " joined");
				return;
			case "as":
				if(!players.containsKey(name) || !pluginManager.dispatchCommand(players.get(name), String.join(" ", words.subList(2, words.size())))) {
					out.println("No such player or command: " + line);
				}
				return;
			default:
				if(!pluginManager.dispatchCommand(console, String.join(" ", words))) {
					out.println("Unknown command: " + line);
				}
		}
	}

	/** A console, pending connection or player named name; null permissions grant all. */
	private <T> T connection(Class<T> type, String name, List<String> permissions) {
		String prefix = type == ProxiedPlayer.class ? name + " <- " : "";
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			switch(method.getName()) {
				case "getName":
				case "toString":
					return name;
				case "hasPermission":
					return permissions == null || permissions.contains(args[0]);
				case "sendMessage":
					out.println(prefix + text(args[args.length - 1]));
					return null;
				case "disconnect":
					players.remove(name);
					out.println(name + " disconnected: " + text(args[0]));
					return null;
				case "isLogCommands":
					return false;
				// isLogCommands and getPlayerLimit return the fixed values false and 100 in this
				// stub, where the real proxy takes both from its configuration file.
				case "getPlayerLimit":
					return 100;
				case "hashCode":
					return System.identityHashCode(self);
				case "equals":
					return self == args[0];
				default:
					return null;
			}
		}));
	}

	private static String text(Object message) {
		if(message instanceof BaseComponent[]) {
			return BaseComponent.toLegacyText((BaseComponent[]) message);
		}
		return message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : String.valueOf(message);
	}

	@Override public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
	@Override public int getOnlineCount() { return players.size(); }
	@Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public Logger getLogger() { return logger; }
	@Override public CommandSender getConsole() { return console; }
	@Override public File getPluginsFolder() { return new File("plugins"); }
	/**
	 * Always empty in this stub, where the real proxy returns the disabled commands listed in its
	 * configuration.
	 */
	@Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	@Override public ProxyConfig getConfig() { return config; }
	@Override public String getName() { return "BungeeCord"; }
	@Override public String getVersion() { return "stand-in"; }
	@Override public String getGameVersion() { return "1.21"; }
	@Override public int getProtocolVersion() { return 767; }
	/**
	 * Returns the key itself and ignores args, unlike the real proxy, which looks the key up in
	 * its message bundle and formats it with args.
	 */
	@Override public String getTranslation(String name, Object... args) { return name; }
	/**
	 * Null for every UUID in this stub, where the real proxy returns the online player with that
	 * UUID.
	 */
	@Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	@Override public Map<String, ServerInfo> getServers() { return null; }
	@Override public ServerInfo getServerInfo(String name) { return null; }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) {}
	@Override public ReconnectHandler getReconnectHandler() { return null; }
	@Override public void setReconnectHandler(ReconnectHandler handler) {}
	/**
	 * Both stop methods do nothing here, while the real proxy shuts down, disconnecting players
	 * and disabling plug-ins.
	 */
	@Override public void stop() {}
	@Override public void stop(String reason) {}
	@Override public void registerChannel(String channel) {}
	@Override public void unregisterChannel(String channel) {}
	@Override public Collection<String> getChannels() { return null; }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	/**
	 * Null in this stub, where the real proxy returns its task scheduler.
	 */
	@Override public TaskScheduler getScheduler() { return null; }
	/**
	 * The broadcast methods send nothing here, while the real proxy sends the message to every
	 * online player.
	 */
	@Override public void broadcast(String message) {}
	@Override public void broadcast(BaseComponent... message) {}
	@Override public void broadcast(BaseComponent message) {}
	/**
	 * Null in this stub, where the real proxy returns the online players whose names match.
	 */
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
	@Override public Title createTitle() { return null; }
	@Override public Unsafe unsafe() { return null; }
}
