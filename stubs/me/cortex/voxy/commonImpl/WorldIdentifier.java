// Stand-in for Voxy (world identifier): names the Voxy world a level's terrain is ingested into.
package me.cortex.voxy.commonImpl;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WorldIdentifier(ResourceKey<Level> dimension) {
	/** The identifier of the level's Voxy world, named after its dimension. */
	public static WorldIdentifier of(final Level level) {
		return new WorldIdentifier(level.dimension());
	}
}
