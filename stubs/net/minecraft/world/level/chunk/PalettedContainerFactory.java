// Stand-in for Minecraft (container factory): builds a level's block-state and biome containers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.IdMapper;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record PalettedContainerFactory(IdMap<BlockState> blockStateIds, BlockState defaultBlockState,
		IdMap<Holder<Biome>> biomeIds, Holder<Biome> defaultBiome) {
	/** Containers over every block state and the registries' biomes in registration order, air and the first biome by default. */
	public static PalettedContainerFactory create(RegistryAccess registries) {
		Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
		IdMapper<Holder<Biome>> biomeIds = new IdMapper<>();
		for (Biome biome : biomes) {
			biomeIds.add(biomes.getOrThrow(ResourceKey.create(Registries.BIOME, biomes.getKey(biome))));
		}
		// The default biome here is the first registered one, not plains as in Minecraft.
		return new PalettedContainerFactory(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), biomeIds, biomeIds.byId(0));
	}

	public PalettedContainer<BlockState> createForBlockStates() {
		return new PalettedContainer<>(this.blockStateIds, this.defaultBlockState, 4);
	}

	public PalettedContainer<Holder<Biome>> createForBiomes() {
		return new PalettedContainer<>(this.biomeIds, this.defaultBiome, 2);
	}
}
