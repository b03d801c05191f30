// Stand-in for Minecraft (ConfiguredWorldCarver): a carver with its configuration.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

/** A configured carver. */
public record ConfiguredWorldCarver<WC extends CarverConfiguration>(WorldCarver<WC> worldCarver, WC config) {
	public boolean isStartChunk(RandomSource random) {
		return this.worldCarver.isStartChunk(this.config, random);
	}

	public boolean carve(CarvingContext context, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter, RandomSource random,
			Aquifer aquifer, ChunkPos sourceChunkPos, CarvingMask mask) {
		return this.worldCarver.carve(context, this.config, chunk, biomeGetter, random, aquifer, sourceChunkPos, mask);
	}
}
