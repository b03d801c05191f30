// Stand-in for Fabric Loader (client entrypoint): a mod's client initializer.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
