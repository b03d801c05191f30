// Stand-in for Minecraft (level): a dimension with its type, chunk source and clock.
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level implements LevelHeightAccessor {
	public static final ResourceKey<Level> OVERWORLD =
			ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

	private final ResourceKey<Level> dimension;
	private final Holder<DimensionType> dimensionTypeRegistration;
	private final PalettedContainerFactory palettedContainerFactory;

	protected Level(final ResourceKey<Level> dimension, final Holder<DimensionType> dimensionTypeRegistration,
			final PalettedContainerFactory palettedContainerFactory) {
		this.dimension = dimension;
		this.dimensionTypeRegistration = dimensionTypeRegistration;
		this.palettedContainerFactory = palettedContainerFactory;
	}

	public ResourceKey<Level> dimension() {
		return this.dimension;
	}

	public Holder<DimensionType> dimensionTypeRegistration() {
		return this.dimensionTypeRegistration;
	}

	public DimensionType dimensionType() {
		return this.dimensionTypeRegistration.value();
	}

	public PalettedContainerFactory palettedContainerFactory() {
		return this.palettedContainerFactory;
	}

	public abstract ChunkSource getChunkSource();

	public abstract long getGameTime();
}
