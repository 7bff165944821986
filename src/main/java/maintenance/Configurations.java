/*
 * Holds the plugin's two YAML files, config.yml and commands.yml, as enum constants whose
 * constructors run on first use of the enum. Each one creates plugins/Maintenance and an empty
 * file if they are missing, relative to the working directory, then loads the file.
 */
package maintenance;

import java.io.File;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public enum Configurations {

	CONFIG("config.yml"), COMMANDS("commands.yml");
	
	File cfgfile;
	Configuration cfg;
	
	Configurations(String file) {
		File f = new File("plugins/Maintenance");
		if(!f.exists()) {
			f.mkdir();
		}
		cfgfile = new File("plugins/Maintenance/" + file);
		if(!cfgfile.exists()) {
			try {
				cfgfile.createNewFile();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(cfgfile);
		} catch(Exception ex) {
			ex.printStackTrace();
			System.err.println("[Maintenance] Failed to load Config!");
		}
	}
	
	public Configuration getConfig() {
		return cfg;
	}

	/**
	 * Writes the whole in-memory configuration back to its file. Failures are only logged, so
	 * callers carry on as if it had been saved.
	 */
	public void saveConfig() {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, cfgfile);
		} catch(Exception ex) {
			ex.printStackTrace();
			System.err.println("[Maintenance] Failed to save Config!");
		}
	}
}
