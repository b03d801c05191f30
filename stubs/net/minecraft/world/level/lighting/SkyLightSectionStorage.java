// Stand-in for Minecraft (SkyLightSectionStorage): the sky light sections; inert here.
package net.minecraft.world.level.lighting;

public class SkyLightSectionStorage extends LayerLightSectionStorage<SkyLightSectionStorage.SkyDataLayerStorageMap> {
	/** Sky light by section. */
	public static final class SkyDataLayerStorageMap extends DataLayerStorageMap<SkyDataLayerStorageMap> {
	}
}
