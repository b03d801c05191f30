// Stand-in for Minecraft (NoiseBasedChunkGenerator): the noise generator; fills its chunks plainly from its settings.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * A generator over noise settings. The stand-in's terrain is flat: the settings' default block below the middle of
 * the noise band, the default fluid from there below sea level, air above. Surfaces, carvers and mobs are inert.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
	private final Holder<NoiseGeneratorSettings> settings;

	public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
		super(biomeSource);
		this.settings = settings;
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		throw new UnsupportedOperationException("The noise generator is not registered by the stand-in");
	}

	/** The highest Y (exclusive) of the default block. */
	private int surfaceY() {
		NoiseSettings noise = this.settings.value().noiseSettings();
		return noise.minY() + noise.height() / 2;
	}

	private BlockState stateAt(int y) {
		NoiseGeneratorSettings settings = this.settings.value();
		if (y < this.surfaceY()) {
			return settings.defaultBlock();
		}
		return y < settings.seaLevel() ? settings.defaultFluid() : Blocks.AIR.defaultBlockState();
	}

	/** Fills the chunk's own Y range and leaves a noise chunk of the settings for the carvers. */
	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager,
			ChunkAccess chunk) {
		NoiseGeneratorSettings settings = this.settings.value();
		chunk.getOrCreateNoiseChunk(ignored -> NoiseChunk.forChunk(chunk, randomState, Beardifier.EMPTY, settings,
				(x, y, z) -> new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid()), blender));
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int y = chunk.getMinY(); y <= chunk.getMaxY(); y++) {
			BlockState state = this.stateAt(y);
			if (state.isAir()) {
				continue;
			}
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					chunk.setBlockState(cursor.set(x, y, z), state, 0);
				}
			}
		}
		return CompletableFuture.completedFuture(chunk);
	}

	/** Surface rules; the stand-in builds no surface. */
	public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState, StructureManager structureManager,
			BiomeManager biomeManager, Registry<Biome> biomes, Blender blender) {
	}

	@Override
	public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
	}

	@Override
	public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
			StructureManager structureManager, ChunkAccess chunk) {
	}

	@Override
	public void spawnOriginalMobs(WorldGenRegion region) {
	}

	@Override
	public int getGenDepth() {
		return this.settings.value().noiseSettings().height();
	}

	@Override
	public int getSeaLevel() {
		return this.settings.value().seaLevel();
	}

	@Override
	public int getMinY() {
		return this.settings.value().noiseSettings().minY();
	}

	/** The first Y above the flat terrain (the fluid counts as ground for every heightmap here). */
	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
		return Math.max(this.surfaceY(), this.settings.value().seaLevel());
	}

	@Override
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
		BlockState[] states = new BlockState[heightAccessor.getHeight()];
		for (int i = 0; i < states.length; i++) {
			states[i] = this.stateAt(heightAccessor.getMinY() + i);
		}
		return new NoiseColumn(heightAccessor.getMinY(), states);
	}

	@Override
	public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos) {
	}
}
