// Stand-in for Minecraft (world creation context): the dimensions chosen for a new world, with its registries.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldCreationContext(Registry<LevelStem> datapackDimensions, WorldDimensions selectedDimensions,
		HolderLookup.Provider worldgenLoadContext) {
	/** The context with its selected dimensions replaced by the updater's. */
	public WorldCreationContext withDimensions(final DimensionsUpdater updater) {
		return new WorldCreationContext(this.datapackDimensions,
				updater.apply(this.worldgenLoadContext, this.selectedDimensions), this.worldgenLoadContext);
	}

	/** Computes new selected dimensions from the registries and the current ones. */
	public interface DimensionsUpdater extends BiFunction<HolderLookup.Provider, WorldDimensions, WorldDimensions> {
	}
}
