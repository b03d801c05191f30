// Stand-in for Fabric Loader (loader): the game and config directories, under the working directory's run folder
// unless the fabric.gameDir system property names another, and the mods whose fabric.mod.json is on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return Directories.INSTANCE;
	}

	Path getGameDir();

	Path getConfigDir();

	boolean isModLoaded(String id);

	Collection<ModContainer> getAllMods();

	/** The directories of the running game. */
	enum Directories implements FabricLoader {
		INSTANCE;

		@Override
		public Path getGameDir() {
			return Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath().normalize();
		}

		@Override
		public Path getConfigDir() {
			return getGameDir().resolve("config");
		}

		@Override
		public boolean isModLoaded(final String id) {
			return getAllMods().stream().anyMatch(mod -> mod.getMetadata().getId().equals(id));
		}

		/** One mod per {@code fabric.mod.json} on the class path, with its id and version. */
		@Override
		public Collection<ModContainer> getAllMods() {
			final List<ModContainer> mods = new ArrayList<>();
			try {
				for (final URL file : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
					try (Reader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
						final JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
						final String id = json.get("id").getAsString();
						final String version = json.get("version").getAsString();
						final ModMetadata metadata = new ModMetadata() {
							@Override
							public String getId() {
								return id;
							}

							@Override
							public Version getVersion() {
								return () -> version;
							}
						};
						mods.add(() -> metadata);
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return mods;
		}
	}
}
