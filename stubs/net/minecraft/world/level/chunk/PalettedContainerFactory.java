// Stand-in for Minecraft (container factory): builds a level's block-state and biome containers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public record PalettedContainerFactory(IdMap<BlockState> blockStateIds, BlockState defaultBlockState,
		IdMap<Holder<Biome>> biomeIds, Holder<Biome> defaultBiome) {
	public PalettedContainer<BlockState> createForBlockStates() {
		return new PalettedContainer<>(this.blockStateIds, this.defaultBlockState, 4);
	}

	public PalettedContainer<Holder<Biome>> createForBiomes() {
		return new PalettedContainer<>(this.biomeIds, this.defaultBiome, 2);
	}
}
