/*
 * Runs the maintenance plugin on the proxy. onEnable fills in missing defaults in both YAML files,
 * then readConfig loads the section for the current mode into fields. onPing uses those fields to
 * rewrite server-list responses, and onLogin uses them to refuse players. The static maintenance
 * flag and the allowed-players list are shared with CMD_maintenance, which flips the flag, saves
 * config.yml and calls readConfig again. readConfig also registers that command, but only while
 * commands.yml has Maintenance.active set.
 */
package maintenance;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.ServerPing.PlayerInfo;
import net.md_5.bungee.api.ServerPing.Players;
import net.md_5.bungee.api.ServerPing.Protocol;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class Main extends Plugin implements Listener {

	@Override
	public void onEnable() {
		// Defaults are written first so that every key readConfig reads is present when it runs.
		writeDefaultConfig();
		readConfig();
		// The plugin object itself is the listener that receives onLogin and onPing.
		BungeeCord.getInstance().getPluginManager().registerListener(this, this);
		super.onEnable();
	}
	
	/**
	 * Copies the arguments into a new ArrayList, used to give list-valued defaults.
	 */
	public List<String> toStringList(String... s) {
		List<String> ret = new ArrayList<>();
		for(String item : s) {
			ret.add(item);
		}
		return ret;
	}
	
	/**
	 * Current mode, static so CMD_maintenance can read and flip it; readConfig resets it from
	 * config.yml on each call.
	 */
	public static boolean maintenance = false;
	
	String motd = "";
	String protocol = "";
	int protocoltype = 0;
	/**
	 * A null favico or players leaves the proxy's own icon or player sample in the ping.
	 */
	BufferedImage favico;
	PlayerInfo[] players;
	int maxplayers = 0;
	List<String> allowed = new ArrayList<>();
	
	String kickMessage = "";
	
	boolean mustallowplayers = true;
	
	CMD_maintenance command;
	
	public void writeDefaultConfig() {
		// This Maintenance.active in commands.yml decides whether the command gets registered,
		// separate from the same key in config.yml below, which holds the mode.
		addCommandsDefault("Maintenance.active", true);
		addCommandsDefault("Maintenance.usage", "maintenance");
		addCommandsDefault("Maintenance.permission.activate", "Maintenance.Command.toggle");
		addCommandsDefault("Maintenance.permission.deactivate", "Maintenance.Command.toggle");
		addCommandsDefault("Maintenance.noPermissionMessage.activate", "&cYou don't have Permission to execute that Command!");
		addCommandsDefault("Maintenance.noPermissionMessage.deactivate", "&cYou don't have Permission to execute that Command!");
		addCommandsDefault("Maintenance.invalidUsageMessage.message", "&cPlease use /Maintenance <On|Off / toggle / true|false / 1|0>");
		addCommandsDefault("Maintenance.invalidUsageMessage.permission", "none");
		addCommandsDefault("Maintenance.invalidUsageMessage.noPermissionMessage", "none");
		addCommandsDefault("Maintenance.toggleOnArguments", toStringList("on", "true", "1"));
		addCommandsDefault("Maintenance.toggleOffArguments", toStringList("off", "false", "0"));
		addCommandsDefault("Maintenance.toggleArguments", toStringList("toggle"));
		addCommandsDefault("Maintenance.activate.success", "&8[&4Maintenance&8] &aYou have activated the maintenance mode!");
		addCommandsDefault("Maintenance.activate.kickAllNotallowPlayers", true);
		addCommandsDefault("Maintenance.activate.kickMessage", "&cThis server is in maintenance mode!\n&cYou are not allowed to join!");
		addCommandsDefault("Maintenance.deactivate.success", "&8[&4Maintenance&8] &aYou have deactivated the maintenance mode!");
		Configurations.COMMANDS.saveConfig();
		
		addDefault("Maintenance.active", false);
		
		//Normal
		addDefault("Normal.Motd.line1", "This is the normal");
		addDefault("Normal.Motd.line2", "Motd!");
		addDefault("Normal.Protocol.Message", "none");
		addDefault("Normal.Protocol.Type", 4);
		addDefault("Normal.Favicon", "server-icon.png");
		addDefault("Normal.Maxplayers", 24);
		List<String> players = new ArrayList<>();
		players.add("Visit us!");
		addDefault("Normal.players", players);
		
		//Maintenance
		addDefault("Maintenance.Motd.line1", "This is the Maintenance");
		addDefault("Maintenance.Motd.line2", "Motd!");
		addDefault("Maintenance.Protocol.Message", "&4Maintenance");
		addDefault("Maintenance.Protocol.Type", 4);
		addDefault("Maintenance.Favicon", "maintenance.png");
		addDefault("Maintenance.Maxplayers", 24);
		addDefault("Maintenance.onlyAllowedPlayersCanJoin", true);
		List<String> maintenancePlayers = new ArrayList<>();
		maintenancePlayers.add("Maintenance!");
		maintenancePlayers.add("Come back later!");
		addDefault("Maintenance.players", maintenancePlayers);
				
		List<String> kickMessage = new ArrayList<>();
		kickMessage.add("This server is in maintenance mode!");
		kickMessage.add("Try again later!");
		addDefault("Maintenance.kickMessage", kickMessage);
		
		Configurations.CONFIG.saveConfig();
		
		// The allowed-players file is seeded with two sample names only when it is missing; any
		// error here is ignored.
		File allowed = new File("plugins/Maintenance/allowedplayers.txt");
		if(!allowed.exists()) {
			try {
				allowed.createNewFile();
				PrintWriter writer = new PrintWriter(new FileWriter(allowed, true), true);
				writer.println("Player1");
				writer.println("Player2");
				writer.close();
			} catch(Exception ex) {}
		}
	}
	
	/**
	 * Sets the value only when the path has none, so values already in config.yml are kept; if the
	 * lookup throws, the default is written anyway. addCommandsDefault does the same for
	 * commands.yml.
	 */
	public void addDefault(String path, Object value) {
		Configuration cfg = Configurations.CONFIG.getConfig();
		try {
			if(cfg.get(path) == null) {
				cfg.set(path, value);
			}
		} catch(Exception ex) {
			cfg.set(path, value);
		}
	}
	
	public void addCommandsDefault(String path, Object value) {
		Configuration cfg = Configurations.COMMANDS.getConfig();
		try {
			if(cfg.get(path) == null) {
				cfg.set(path, value);
			}
		} catch(Exception ex) {
			cfg.set(path, value);
		}
	}
	
	/**
	 * Only the section for the current state is loaded into the ping fields. The command calls this
	 * again after each switch.
	 */
	public void readConfig() {
		Configuration cfg = Configurations.CONFIG.getConfig();
		maintenance = cfg.getBoolean("Maintenance.active");
		// A section that leaves these unset must not keep the other section's values.
		favico = null;
		players = null;
		
		if(maintenance) {
			// Both lines are joined by a newline. If line1 is none, the whole MOTD is cleared even
			// when line2 has text, so none with Motd! gives an empty MOTD.
			motd = cfg.getString("Maintenance.Motd.line1").replaceAll("&", "§") + "\n" + cfg.getString("Maintenance.Motd.line2").replaceAll("&", "§");
			if(motd.startsWith("none")) {
				motd = "";
			}
			protocol = cfg.getString("Maintenance.Protocol.Message");
			// none in any case clears the version text, and onPing then leaves the proxy's version
			// as it is.
			if(protocol.equalsIgnoreCase("none")) {
				protocol = "";
			} else {
				protocol = protocol.replaceAll("&", "§");
			}
			protocoltype = cfg.getInt("Maintenance.Protocol.Type");
			String pic = cfg.getString("Maintenance.Favicon");
			if(!pic.equalsIgnoreCase("") && !pic.equalsIgnoreCase("none")) {
				// The path resolves against the proxy's working directory; a read failure is
				// logged and favico stays null.
				File graphic = new File(pic);
				try {
					favico = ImageIO.read(graphic);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			maxplayers = cfg.getInt("Maintenance.Maxplayers");
			List<String> players = cfg.getStringList("Maintenance.players");
			// If the first entry is none, players stays null. Otherwise all entries become one
			// PlayerInfo holding them joined by newlines, so Maintenance! and Come back later!
			// give Maintenance!\nCome back later!, and the substring drops the last newline.
			if(!players.get(0).equalsIgnoreCase("none")) {
				this.players = new PlayerInfo[1];
				String name = "";
				for(String s : players) {
					name = name + s.replaceAll("&", "§") + "\n";
				}
				name = name.substring(0, name.length() - 1);
				this.players[0] = new PlayerInfo(name, "0");
			}
			
		} else {
			motd = cfg.getString("Normal.Motd.line1").replaceAll("&", "§") + "\n" + cfg.getString("Normal.Motd.line2").replaceAll("&", "§");
			if(motd.startsWith("none")) {
				motd = "";
			}
			protocol = cfg.getString("Normal.Protocol.Message");
			if(protocol.equalsIgnoreCase("none")) {
				protocol = "";
			} else {
				protocol = protocol.replaceAll("&", "§");
			}
			protocoltype = cfg.getInt("Normal.Protocol.Type");
			String pic = cfg.getString("Normal.Favicon");
			if(!pic.equalsIgnoreCase("") && !pic.equalsIgnoreCase("none")) {
				File graphic = new File(pic);
				try {
					// Unlike the maintenance branch, a missing file is skipped quietly and favico
					// stays null.
					if(graphic.exists()) {
						favico = ImageIO.read(graphic);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			maxplayers = cfg.getInt("Normal.Maxplayers");
			List<String> players = cfg.getStringList("Normal.players");
			if(!players.get(0).equalsIgnoreCase("none")) {
				this.players = new PlayerInfo[1];
				String name = "";
				for(String s : players) {
					name = name + s.replaceAll("&", "§") + "\n";
				}
				name = name.substring(0, name.length() - 1);
				this.players[0] = new PlayerInfo(name, "0");
			}
		}
		
		// The join restriction and its message are read whatever the startup mode, as the command
		// can turn maintenance on later.
		mustallowplayers = cfg.getBoolean("Maintenance.onlyAllowedPlayersCanJoin");
		// The lines are read anew on each call and keep a trailing newline.
		kickMessage = "";
		for(String s : cfg.getStringList("Maintenance.kickMessage")) {
			kickMessage = kickMessage + s.replaceAll("&", "§") + "\n";
		}
		
		//allowed players
		try {
			File allowed = new File("plugins/Maintenance/allowedplayers.txt");
			
			// If the file cannot be opened, the exception comes before clear, so the list keeps
			// its earlier names; otherwise each line, unchanged, becomes one allowed name.
			BufferedReader reader = new BufferedReader(new FileReader(allowed));
			this.allowed.clear();
			String data = null;
			while((data = reader.readLine()) != null) {
				this.allowed.add(data);
			}
			reader.close();
			
		} catch(Exception ex) {}
		
		if(command == null && Configurations.COMMANDS.getConfig().getBoolean("Maintenance.active")) {
			// The command gets this same list object, so names added here are seen by its kick
			// loop. It is registered once, on the first call.
			command = new CMD_maintenance(Configurations.COMMANDS.getConfig().getString("Maintenance.usage"), allowed, this);
			BungeeCord.getInstance().getPluginManager().registerCommand(this, command);
		}
	}
	
	/**
	 * Refuses a login only when maintenance is on, onlyAllowedPlayersCanJoin is true and the
	 * connecting name is not an exact, case-sensitive line of the allowed file. The cancel reason
	 * is the kick message built by readConfig.
	 */
	@EventHandler
	public void onLogin(LoginEvent e) {
		if(maintenance) {
			if(mustallowplayers) {
				if(!allowed.contains(e.getConnection().getName())) {
					e.setCancelReason(kickMessage);
					e.setCancelled(true);
				}
			}
		}
	}
	
	@EventHandler
	public void onPing(ProxyPingEvent e) {
		// Both branches apply the same fields, which readConfig already filled for the current
		// mode. Only values that were set replace the proxy's own response. The online count stays
		// the real one.
		if(maintenance) {
			ServerPing p = e.getResponse();
			if(!motd.equalsIgnoreCase("") && !motd.equalsIgnoreCase("none")) {
				p.setDescription(motd);
			}
			if(!protocol.equalsIgnoreCase("") && !protocol.equalsIgnoreCase("none")) {
				p.setVersion(new Protocol(protocol, protocoltype));
			}
			if(favico != null) {
				// Favicon.create converts the stored image again on every ping.
				p.setFavicon(Favicon.create(favico));
			}
			if(players != null) {
				// maxplayers is the limit shown, and the sample is the single joined entry built
				// by readConfig.
				p.setPlayers(new Players(maxplayers, BungeeCord.getInstance().getOnlineCount(), players));
			}
		} else {
			ServerPing p = e.getResponse();
			if(!motd.equalsIgnoreCase("") && !motd.equalsIgnoreCase("none")) {
				p.setDescription(motd);
			}
			if(!protocol.equalsIgnoreCase("") && !protocol.equalsIgnoreCase("none")) {
				p.setVersion(new Protocol(protocol, protocoltype));
			}
			if(favico != null) {
				p.setFavicon(Favicon.create(favico));
			}
			if(players != null) {
				p.setPlayers(new Players(maxplayers, BungeeCord.getInstance().getOnlineCount(), players));
			}
		}
	}
	
	
}
