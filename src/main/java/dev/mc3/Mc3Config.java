/*
 * Holds the mod's tunables as one Gson-mapped object read from mc3.json in the Fabric config
 * directory. load swaps in the decoded file as the shared instance, keeps the current instance
 * when reading or parsing throws, and writes the defaults when no file exists. get returns
 * whichever instance is current. decode maps the legacy unifiedGeneration flag onto generationMode
 * for files that lack the mode field.
 */
package dev.mc3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class Mc3Config {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static Mc3Config instance = new Mc3Config();
	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve("mc3.json");
	}

	/**
	 * Non-positive means follow the horizontal view distance; Cubic.resolveVerticalViewDistance
	 * applies this and clamps the result.
	 */
	public int verticalViewDistance = -1;

	public int voxyViewDistance = 64;

	public boolean debugCubeTraffic = false;

	public int maxCubeUpdatesPerTick = 4096;

	public int maxQueuedLayerGenerations = 32768;
	public int maxActiveLayerGenerations = 48;
	public int maxLayerGenerationStartsPerTick = 48;
	public boolean suppressHaloColumnGeneration = true;
	public boolean windowedColumnSections = true;
	public boolean haloColumnsPrimaryBandOnly = true;
	public boolean elideCanonicalAirSections = true;
	public boolean stubCoveredColumnSaves = true;
	public static final String MODE_PER_CUBE = "per_cube";
	public static final String MODE_UNIFIED = "unified";
	public static final String MODE_DEFERRED_BAND = "deferred_band";

	// Cube-generation mode; replaces the legacy unifiedGeneration boolean. Unknown values are treated as per_cube.
	public String generationMode = MODE_PER_CUBE;
	@Deprecated
	public boolean unifiedGeneration = true;

	/**
	 * The constant is the receiver of equals, so a null generationMode from the file also falls
	 * back to per_cube; the match is case-sensitive.
	 */
	public String generationMode() { return MODE_UNIFIED.equals(generationMode) || MODE_DEFERRED_BAND.equals(generationMode) ? generationMode : MODE_PER_CUBE; }

	public boolean usesDeferredBands() { return MODE_DEFERRED_BAND.equals(generationMode()); }

	public static Mc3Config get() {
		return instance;
	}

	/**
	 * Synchronized on the class together with save; calling save from inside load works because
	 * the lock is reentrant.
	 */
	public static synchronized void load() {
		Path path = configPath();
		if (Files.isRegularFile(path)) {
			try (Reader reader = Files.newBufferedReader(path)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				Mc3Config loaded = decode(json);
				// A null result from decode leaves the previous instance in place.
				if (loaded != null) instance = loaded;
			} catch (IOException | RuntimeException exception) {
				Mc3.LOGGER.warn("Failed to read {}, using defaults", path, exception);
			}
		} else {
			// only volunteer defaults when the user has none; never rewrite an existing file just to load it
			save();
		}
	}

	static Mc3Config decode(JsonObject json) {
		Mc3Config loaded = GSON.fromJson(json, Mc3Config.class);
		// Files without the field take the legacy flag: true gives unified, false gives
		// deferred_band. Because unifiedGeneration defaults to true, a file missing both fields
		// ends up unified, not per_cube.
		if (loaded != null && !json.has("generationMode"))
			loaded.generationMode = loaded.unifiedGeneration ? MODE_UNIFIED : MODE_DEFERRED_BAND;
		return loaded;
	}

	public static synchronized void save() {
		Path path = configPath();
		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path)) {
				// The written file contains generationMode, so decode does not reapply the legacy
				// mapping to it on the next load.
				GSON.toJson(instance, writer);
			}
		} catch (IOException exception) {
			Mc3.LOGGER.warn("Failed to write {}", path, exception);
		}
	}
}
