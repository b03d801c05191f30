// Stand-in for Minecraft (ChunkGenerator): the generator of a dimension's chunks.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Generates chunks from a biome source; decoding dispatches on the registered codec's name. */
public abstract class ChunkGenerator {
	public static final Codec<ChunkGenerator> CODEC =
			BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatch("type", ChunkGenerator::codec, Function.identity());

	protected final BiomeSource biomeSource;

	public ChunkGenerator(BiomeSource biomeSource) {
		this.biomeSource = biomeSource;
	}

	protected abstract MapCodec<? extends ChunkGenerator> codec();

	public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
		// The structure sets are ignored and the state is given an empty list, whereas the game's
		// generator builds it from the sets its biome source can hold.
		return new ChunkGeneratorStructureState(randomState, seed, List.of());
	}

	/** Fills every section's biomes from the biome source. */
	public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
		// This runs on the calling thread and returns an already completed future, whereas the
		// game's generator fills biomes on a background executor.
		for (int index = 0; index < chunk.getSectionsCount(); index++) {
			chunk.getSection(index).fillBiomesFromNoise(this.biomeSource, randomState.sampler(), QuartPos.fromSection(chunk.getPos().x()),
					QuartPos.fromSection(chunk.getSectionYFromSectionIndex(index)), QuartPos.fromSection(chunk.getPos().z()));
		}
		return CompletableFuture.completedFuture(chunk);
	}

	public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
			StructureManager structureManager, ChunkAccess chunk);

	public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);

	public abstract void spawnOriginalMobs(WorldGenRegion region);

	public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager,
			ChunkAccess chunk);

	public abstract int getGenDepth();

	public abstract int getSeaLevel();

	public abstract int getMinY();

	public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState);

	public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState);

	public abstract void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos);

	/** Structure starts; the stand-in places none. */
	public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager,
			ChunkAccess chunk, StructureTemplateManager structureTemplateManager, ResourceKey<Level> level) {
	}

	/** Features and structure pieces; the stand-in places none. */
	public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
	}

	/** The biome's mobs; the stand-in's biomes have none. */
	public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(Holder<Biome> biome, StructureManager structureManager, MobCategory category,
			BlockPos pos) {
		return WeightedList.of();
	}

	public BiomeSource getBiomeSource() {
		return this.biomeSource;
	}

	public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
		return biome.value().getGenerationSettings();
	}
}
