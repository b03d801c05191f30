// Stand-in for Minecraft (BlockLightSectionStorage): the block light sections; inert here.
package net.minecraft.world.level.lighting;

public class BlockLightSectionStorage extends LayerLightSectionStorage<BlockLightSectionStorage.BlockDataLayerStorageMap> {
	/** Block light by section. */
	public static final class BlockDataLayerStorageMap extends DataLayerStorageMap<BlockDataLayerStorageMap> {
	}
}
