// Stand-in for Fabric Loader (main entrypoint): a mod's common initializer.
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
