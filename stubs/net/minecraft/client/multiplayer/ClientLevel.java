// Stand-in for Minecraft (client level): the level the client shows; its chunk cache and clock come with the client.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class ClientLevel extends Level {
	protected ClientLevel(final ResourceKey<Level> dimension, final Holder<DimensionType> dimensionTypeRegistration,
			final PalettedContainerFactory palettedContainerFactory) {
		super(dimension, dimensionTypeRegistration, palettedContainerFactory);
	}
}
