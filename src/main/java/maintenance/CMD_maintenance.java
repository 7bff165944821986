/*
 * Handles the proxy command that switches maintenance mode on or off. execute needs exactly one
 * argument and checks it against three argument lists from commands.yml, in the order on, off,
 * toggle. It then checks the sender's permission for the chosen action, writes Maintenance.active
 * to config.yml, saves it, updates the shared static flag and calls back into Main.readConfig.
 * Turning maintenance on can also disconnect online players whose names are not in the allowed
 * list that Main passed in. All replies go through sendMessage.
 */
package maintenance;

import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;

public class CMD_maintenance extends Command { 

	public CMD_maintenance(String name, List<String> allowed, Main main) {
		super(name);
		this.allowed = allowed;
		this.main = main;
	}
	
	List<String> allowed;
	Main main;

	/**
	 * A permission of none (any case) or empty lets every sender through. Otherwise a sender that
	 * is not a player, such as the console, always passes, and a player needs the node. For
	 * example, the default invalidUsageMessage.permission of none shows the usage text to
	 * everyone.
	 */
	public boolean hasPermission(CommandSender s, String perm) {
		if(perm.equalsIgnoreCase("none") || perm.equalsIgnoreCase("")) {
			return true;
		} else {
			return !(s instanceof ProxiedPlayer) || s.hasPermission(perm);
		}
	}

	/**
	 * Accepts every argument, so each match found by the isToggle checks goes straight to the
	 * permission step.
	 */
	@Deprecated
	public boolean canUse(String s) {
		return true;
	}
	
	/**
	 * Matching is exact and case-sensitive against the configured list, so with the defaults off,
	 * false and 0 match but OFF does not. A list entry of none never counts, even when typed as
	 * the argument.
	 */
	public boolean isToggleOff(String s) {
		if(Configurations.COMMANDS.getConfig().getStringList("Maintenance.toggleOffArguments").contains(s)) {
			return !s.equalsIgnoreCase("none");
		}
		return false;
	}
	
	/**
	 * Same rule, over toggleOnArguments; execute tests this list first, so an argument listed
	 * under both on and off turns maintenance on.
	 */
	public boolean isToggleOn(String s) {
		if(Configurations.COMMANDS.getConfig().getStringList("Maintenance.toggleOnArguments").contains(s)) {
			return !s.equalsIgnoreCase("none");
		}
		return false;
	}
	
	public boolean isToggle(String s) {
		if(Configurations.COMMANDS.getConfig().getStringList("Maintenance.toggleArguments").contains(s)) {
			return !s.equalsIgnoreCase("none");
		}
		return false;
	}
	
	public void execute(CommandSender sender, String[] args) {
		Configuration cfg = Configurations.COMMANDS.getConfig();
		// Zero arguments, or two or more, all fall through to the usage message in the last
		// branch.
		if(args.length == 1) {
			//On Off toggle
			String s = args[0];
			if(isToggleOn(s)) {
				if(canUse(s.toLowerCase())) {
					if(hasPermission(sender, cfg.getString("Maintenance.permission.activate"))) {
						Configurations.CONFIG.getConfig().set("Maintenance.active", true);
						Configurations.CONFIG.saveConfig();
						// readConfig loads the saved state's section into the ping fields again.
						Main.maintenance = true;
						main.readConfig();
						// This switch is read from commands.yml, apart from the login check in
						// config.yml, and only affects players already connected at activation.
						if(cfg.getBoolean("Maintenance.activate.kickAllNotallowPlayers")) {
							for(ProxiedPlayer p : BungeeCord.getInstance().getPlayers()) {
								// Names are compared exactly and case-sensitively with the lines
								// read from the allowed-players file.
								if(!allowed.contains(p.getName())) {
									p.disconnect(cfg.getString("Maintenance.activate.kickMessage").replaceAll("&", "§"));
								}
							}
						}
						sendMessage(sender, cfg.getString("Maintenance.activate.success"));
					} else {
						sendMessage(sender, cfg.getString("Maintenance.noPermissionMessage.activate"));
					}
				} else {
					//INVALID USAGE
					if(hasPermission(sender, cfg.getString("Maintenance.invalidUsageMessage.permission"))) {
						sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.message"));
					} else {
						sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.noPermissionMessage"));
					}
				}
			} else if(isToggleOff(s)) {
				if(canUse(s.toLowerCase())) {
					if(hasPermission(sender, cfg.getString("Maintenance.permission.deactivate"))) {
						Configurations.CONFIG.getConfig().set("Maintenance.active", false);
						Configurations.CONFIG.saveConfig();
						Main.maintenance = false;
						main.readConfig();
						sendMessage(sender, cfg.getString("Maintenance.deactivate.success"));
					} else {
						sendMessage(sender, cfg.getString("Maintenance.noPermissionMessage.deactivate"));
					}
				} else {
					//INVALID USAGE
					if(hasPermission(sender, cfg.getString("Maintenance.invalidUsageMessage.permission"))) {
						sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.message"));
					} else {
						sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.noPermissionMessage"));
					}
				}
			} else if(isToggle(s)) {
				if(canUse(s.toLowerCase())) {
					// The key is chosen from the state before flipping. For example, with
					// maintenance on, action is "deactivate", so
					// Maintenance.permission.deactivate and Maintenance.deactivate.success are used.
					String action = "activate";
					if(Main.maintenance) {
						action = "deactivate";
					}
					if(hasPermission(sender, cfg.getString("Maintenance.permission." + action))) {
						// Writes the opposite of the current flag, for example false when
						// maintenance was on; saving keeps the new state across a restart.
						Configurations.CONFIG.getConfig().set("Maintenance.active", !Main.maintenance);
						Configurations.CONFIG.saveConfig();
						Main.maintenance = !Main.maintenance;
						main.readConfig();
						sendMessage(sender, cfg.getString("Maintenance." + action + ".success"));
					} else {
						sendMessage(sender, cfg.getString("Maintenance.noPermissionMessage." + action));
					}
				} else {
					//INVALID USAGE
					if(hasPermission(sender, cfg.getString("Maintenance.invalidUsageMessage.permission"))) {
						sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.message"));
					} else {
						sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.noPermissionMessage"));
					}
				}
			} else {
				//INVALID USAGE
				if(hasPermission(sender, cfg.getString("Maintenance.invalidUsageMessage.permission"))) {
					sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.message"));
				} else {
					sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.noPermissionMessage"));
				}
			}
		} else {
			//INVALID USAGE
			if(hasPermission(sender, cfg.getString("Maintenance.invalidUsageMessage.permission"))) {
				sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.message"));
			} else {
				sendMessage(sender, cfg.getString("Maintenance.invalidUsageMessage.noPermissionMessage"));
			}
		}
	}
	
	/**
	 * A message of none (any case) or empty sends nothing. Otherwise each & becomes the section
	 * sign used for color codes, so &cNo becomes §cNo.
	 */
	private void sendMessage(CommandSender c, String message) {
		if(!message.equalsIgnoreCase("none") && !message.equalsIgnoreCase("")) {
			c.sendMessage(message.replaceAll("&", "§"));
		}
	}

}
