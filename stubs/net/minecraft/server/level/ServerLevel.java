// Stand-in for Minecraft (ServerLevel): a level on the server; the services features reach for are left to subclasses.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

/** A server-side level. */
public abstract class ServerLevel extends Level {
	protected ServerLevel(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, PalettedContainerFactory containerFactory) {
		super(dimension, dimensionType, containerFactory);
	}

	public DimensionType dimensionType() {
		return this.dimensionTypeRegistration().value();
	}

	public abstract MinecraftServer getServer();

	public abstract LevelData getLevelData();

	public abstract DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

	public abstract WorldBorder getWorldBorder();

	public abstract FeatureFlagSet enabledFeatures();

	public abstract EnvironmentAttributeReader environmentAttributes();
}
