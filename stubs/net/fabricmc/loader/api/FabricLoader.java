// Stand-in for Fabric Loader (loader): the game and config directories, under the working directory's run folder
// unless the fabric.gameDir system property names another.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return Directories.INSTANCE;
	}

	Path getGameDir();

	Path getConfigDir();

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
	}
}
