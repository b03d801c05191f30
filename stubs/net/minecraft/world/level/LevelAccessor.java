// Stand-in for Minecraft (LevelAccessor): a level's reads and writes.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

/** Reads and writes of a level. */
public interface LevelAccessor extends LevelReader {
	RegistryAccess registryAccess();
}
