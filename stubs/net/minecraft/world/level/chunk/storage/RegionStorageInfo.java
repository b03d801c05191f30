// Stand-in for Minecraft (RegionStorageInfo): names a region storage.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Which level and kind of data a region storage holds. */
public record RegionStorageInfo(String level, ResourceKey<Level> dimension, String type) {
}
