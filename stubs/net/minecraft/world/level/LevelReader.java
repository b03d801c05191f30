// Stand-in for Minecraft (LevelReader): reads chunks and biomes of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/** Chunk and biome reads. */
public interface LevelReader extends BlockGetter, BiomeManager.NoiseBiomeSource {
	@Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate);

	default ChunkAccess getChunk(int chunkX, int chunkZ) {
		return this.getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
	}

	default ChunkAccess getChunk(BlockPos pos) {
		return this.getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	boolean hasChunk(int chunkX, int chunkZ);

	/** The first free Y above the column's heightmap. */
	int getHeight(Heightmap.Types type, int x, int z);

	default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
		return new BlockPos(pos.getX(), this.getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
	}

	Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

	@Override
	default Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
		// In this stub the biome always comes from getUncachedNoiseBiome, unlike Minecraft, which
		// first reads it from a chunk already loaded to biome status.
		return this.getUncachedNoiseBiome(quartX, quartY, quartZ);
	}
}
