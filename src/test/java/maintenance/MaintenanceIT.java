package maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** Runs in the stand-in proxy's folder (target/proxy), whose plugins/ holds the packaged jar. */
class MaintenanceIT {

	static final File DIR = new File("plugins/Maintenance");
	static final String REFUSED = "refused: §f§fThis server is in maintenance mode!\nTry again later!\n\n";
	/**
	 * Reset before each batch of lines, so start and run return only the output of that batch.
	 */
	final ByteArrayOutputStream said = new ByteArrayOutputStream();
	BungeeCord proxy;

	@BeforeEach
	void emptyPluginFolder() throws IOException {
		if(DIR.exists()) {
			try(Stream<Path> files = Files.walk(DIR.toPath())) {
				// Reverse order deletes children before their folders, because File.delete fails
				// on a non-empty directory; DIR itself comes last.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		// The plug-in shows this image in the working folder as its icon, so deleting it keeps
		// pings at "icon: none" until a test writes one.
		new File("maintenance.png").delete();
	}

	String start(String... lines) throws IOException {
		said.reset();
		// Autoflush is on, so every println is already in said when run decodes it.
		proxy = new BungeeCord(new PrintStream(said, true, "UTF-8"));
		return run(lines);
	}

	String run(String... lines) throws IOException {
		said.reset();
		for(String line : lines) {
			proxy.console(line);
		}
		// Decoded with the same charset the PrintStream encodes with, so the § colour codes
		// compare correctly.
		return said.toString("UTF-8");
	}

	static Configuration load(String file) throws IOException {
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(DIR, file));
	}

	/**
	 * A load-modify-save round trip on a file that already exists; every test runs start first,
	 * and start writes the defaults.
	 */
	static void set(String file, String path, Object value) throws IOException {
		Configuration cfg = load(file);
		cfg.set(path, value);
		ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, new File(DIR, file));
	}

	@Test
	void startWritesDefaultsAndKeepsChangedValues() throws IOException {
		start();
		assertEquals("maintenance", load("commands.yml").getString("Maintenance.usage"));
		assertEquals("Player1\nPlayer2\n", new String(Files.readAllBytes(new File(DIR, "allowedplayers.txt").toPath())));
		assertFalse(load("config.yml").getBoolean("Maintenance.active"));
		set("config.yml", "Normal.Motd.line1", "Changed");
		// The restart rereads config.yml: line1 shows the edit, line2 keeps its default, and the
		// next assert checks that the defaults did not overwrite the edit.
		assertTrue(start("ping").contains("motd: §f§fChanged\nMotd!"), said.toString());
		assertEquals("Changed", load("config.yml").getString("Normal.Motd.line1"));
	}

	@Test
	void pingShowsTheCurrentModesSection() throws IOException {
		String normal = "motd: §f§fThis is the normal\nMotd!\nversion: BungeeCord stand-in (protocol 767)\nplayers: 0/24\nhover: Visit us!\nicon: none\n";
		String maintenance = "motd: §f§fThis is the Maintenance\nMotd!\nversion: §4Maintenance (protocol 4)\nplayers: 0/24\nhover: Maintenance!\nhover: Come back later!\nicon: set\n";
		assertEquals(normal, start("ping"));
		// A blank 64 by 64 PNG written after the proxy started still shows as "icon: set" once
		// maintenance is on, and again after a restart.
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", new File("maintenance.png"));
		assertTrue(run("maintenance on", "ping").endsWith(maintenance), said.toString());
		// A new proxy still answers with the maintenance section, so the "on" state persisted
		// through config.yml.
		assertEquals(maintenance, start("ping"));
		assertTrue(run("maintenance off", "ping").endsWith(normal), said.toString());
	}

	@Test
	void loginGateLetsOnlyListedNamesInDuringMaintenance() throws IOException {
		start();
		set("config.yml", "Maintenance.active", true);
		// Player1 is in the default allowedplayers.txt, as the first test checks, and Someone is
		// not.
		String out = start("login Player1", "login Someone");
		assertTrue(out.startsWith("Player1 let in\nSomeone " + REFUSED), out);
	}

	@Test
	void commandOnSavesStateAndKicksPlayersNotAllowed() throws IOException {
		start("join Player1", "join Someone");
		String out = run("maintenance on");
		assertEquals("Someone disconnected: §cThis server is in maintenance mode!\n§cYou are not allowed to join!\n"
				+ "§8[§4Maintenance§8] §aYou have activated the maintenance mode!\n", out);
		assertTrue(load("config.yml").getBoolean("Maintenance.active"));
	}

	@Test
	void offAndToggleFlipTheSavedState() throws IOException {
		start();
		assertTrue(run("maintenance toggle").contains("You have activated"));
		assertTrue(load("config.yml").getBoolean("Maintenance.active"));
		assertTrue(run("maintenance toggle").contains("You have deactivated"));
		assertFalse(load("config.yml").getBoolean("Maintenance.active"));
		run("maintenance 1");
		assertTrue(run("maintenance false").contains("You have deactivated"));
		assertFalse(load("config.yml").getBoolean("Maintenance.active"));
	}

	@Test
	void playerNeedsThePermissionOfTheActionToggleChoosesByStateBefore() throws IOException {
		start();
		set("commands.yml", "Maintenance.permission.activate", "m.on");
		set("commands.yml", "Maintenance.permission.deactivate", "m.off");
		String denied = "Player1 <- §cYou don't have Permission to execute that Command!\n";
		// Player1 holds only m.off. While maintenance is off, toggle means activate and needs
		// m.on, so both commands are denied. The join lines are stripped, so exactly two denial
		// lines remain.
		assertEquals(denied + denied, start("join Player1 m.off", "as Player1 maintenance toggle", "as Player1 maintenance on").replace("Player1 joined\n", ""));
		assertFalse(load("config.yml").getBoolean("Maintenance.active"));
		// Once the console turns maintenance on, toggle means deactivate, which m.off allows.
		assertTrue(run("maintenance on", "as Player1 maintenance toggle").endsWith("Player1 <- §8[§4Maintenance§8] §aYou have deactivated the maintenance mode!\n"));
		assertFalse(load("config.yml").getBoolean("Maintenance.active"));
	}

	@Test
	void wrongWordsGetInvalidUsageAndNoneMessagesAreNotSent() throws IOException {
		String usage = "§cPlease use /Maintenance <On|Off / toggle / true|false / 1|0>\n";
		// An unknown word, no argument and two arguments each give the usage line once.
		assertEquals(usage + usage + usage, start("maintenance foo", "maintenance", "maintenance on off"));
		set("commands.yml", "Maintenance.activate.success", "none");
		// A "none" message sends nothing, but the new state is still saved.
		assertEquals("", start("maintenance on"));
		assertTrue(load("config.yml").getBoolean("Maintenance.active"));
	}

	@Test
	void loginGateRules() throws IOException {
		assertEquals("Someone let in\n", start("login Someone"));
		assertTrue(run("maintenance on", "login Someone").endsWith("Someone " + REFUSED));
		set("config.yml", "Maintenance.onlyAllowedPlayersCanJoin", false);
		assertEquals("Someone let in\n", start("login Someone"));
	}

	@Test
	void commandsYmlNamesOrDisablesTheCommand() throws IOException {
		start();
		set("commands.yml", "Maintenance.usage", "wartung");
		assertTrue(start("maintenance on", "wartung on").startsWith("Unknown command: maintenance on\n§8[§4Maintenance§8]"), said.toString());
		set("commands.yml", "Maintenance.active", false);
		// With Maintenance.active false in commands.yml, the command is not registered under any
		// name.
		assertEquals("Unknown command: wartung off\n", start("wartung off"));
	}

	@Test
	void noneKeepsTheProxysOwnPingValues() throws IOException {
		start();
		set("config.yml", "Normal.Motd.line1", "none");
		set("config.yml", "Normal.players", Arrays.asList("none", "Visit us!"));
		String out = start("ping");
		assertTrue(out.startsWith("motd: §f§fA BungeeCord stand-in\nversion: BungeeCord stand-in (protocol 767)\n"), out);
		assertFalse(out.contains("hover:"), out);
	}
}
