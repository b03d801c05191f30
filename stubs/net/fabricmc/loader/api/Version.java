// Stand-in for Fabric Loader (version): a mod's version.
package net.fabricmc.loader.api;

public interface Version {
	String getFriendlyString();
}
