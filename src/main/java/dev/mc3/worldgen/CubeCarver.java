/*
 * Runs every carver whose start chunk lies within SOURCE_RANGE chunks of a target chunk and carves
 * the target with it, after the noise stage. apply takes the noise chunk already on the proto
 * chunk and builds one carving context, one fresh carving mask and one biome manager for the whole
 * call. It then walks a square of source chunks around the target, looks up each source's biome
 * and carver list, and reseeds one shared random for every carver before asking it whether that
 * source starts it. carve sends canyon carvers to CubeCanyonWorldCarver and every other carver to
 * its own carve method.
 */
package dev.mc3.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

final class CubeCarver {
    /**
     * Distance in chunks on each axis, so the loops below visit 17 by 17, or 289, source chunks.
     */
    private static final int SOURCE_RANGE = 8;

    private CubeCarver() {
    }

    static void apply(
            final NoiseBasedChunkGenerator generator,
            final RegistryAccess registries,
            final LayerHeightAccessor logicalHeight,
            final NoiseGeneratorSettings settings,
            final RandomState randomState,
            final long worldSeed,
            final long biomeZoomSeed,
            final CubeCarvingProtoChunk chunk) {
        // The factory always throws, so the noise stage must already have created this chunk's
        // noise chunk or apply fails here.
        final NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(ignored -> {
            throw new IllegalStateException("Cube carvers require the preceding noise stage");
        });
        final Aquifer aquifer = noiseChunk.aquifer();
        final CarvingContext context = new CarvingContext(
                generator,
                registries,
                logicalHeight,
                noiseChunk,
                randomState,
                settings.surfaceRule());
        // A new mask is made on every call, covering exactly this chunk's minimum Y and height.
        final CubeCarvingMask carvingMask = new CubeCarvingMask(chunk.getMinY(), chunk.getHeight());
        final BiomeManager biomeManager = new BiomeManager(
                (x, y, z) -> generator.getBiomeSource().getNoiseBiome(x, y, z, randomState.sampler()), biomeZoomSeed);
        // The starting seed has no effect on which carvers start, because setLargeFeatureSeed
        // reseeds before each isStartChunk check.
        final WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        final ChunkPos target = chunk.getPos();

        for (int dx = -SOURCE_RANGE; dx <= SOURCE_RANGE; dx++) {
            for (int dz = -SOURCE_RANGE; dz <= SOURCE_RANGE; dz++) {
                final ChunkPos source = new ChunkPos(target.x() + dx, target.z() + dz);
                // The biome is sampled at the source's minimum corner at quart Y 0, not at the
                // target's height; for example source x -3 has minimum block x -48, which is quart
                // -12.
                final Holder<Biome> sourceBiome = generator.getBiomeSource().getNoiseBiome(
                        QuartPos.fromBlock(source.getMinBlockX()),
                        0,
                        QuartPos.fromBlock(source.getMinBlockZ()),
                        randomState.sampler());
                final BiomeGenerationSettings generationSettings = generator.getBiomeGenerationSettings(sourceBiome);
                // Position of the carver in its biome's list, restarted for every source chunk, so
                // the second carver is seeded with worldSeed + 1.
                int index = 0;
                for (final Holder<ConfiguredWorldCarver<?>> holder : generationSettings.getCarvers()) {
                    final ConfiguredWorldCarver<?> configured = holder.value();
                    // The same random, already advanced by isStartChunk, is handed on to carve, so
                    // the carver continues from this seeded stream.
                    random.setLargeFeatureSeed(worldSeed + index, source.x(), source.z());
                    if (configured.isStartChunk(random)) {
                        carve(configured, context, chunk, biomeManager, random, aquifer, source, carvingMask);
                    }
                    index++;
                }
            }
        }
    }

    private static void carve(
            final ConfiguredWorldCarver<?> configured,
            final CarvingContext context,
            final ProtoChunk chunk,
            final BiomeManager biomeManager,
            final WorldgenRandom random,
            final Aquifer aquifer,
            final ChunkPos source,
            final CubeCarvingMask carvingMask) {
        // The carver is matched by identity against the built-in canyon carver.
        if (configured.worldCarver() == WorldCarver.CANYON) {
            if (configured.config() instanceof final CanyonCarverConfiguration canyonConfiguration) {
                CubeCanyonWorldCarver.INSTANCE.carve(
                        context,
                        canyonConfiguration,
                        chunk,
                        biomeManager::getBiome,
                        random,
                        aquifer,
                        source,
                        carvingMask);
                return;
            }
            // A canyon carver whose config is not a CanyonCarverConfiguration stops generation
            // here.
            throw new IllegalStateException(
                    "Vanilla canyon carver has unexpected configuration " + configured.config());
        }
        configured.carve(context, chunk, biomeManager::getBiome, random, aquifer, source, carvingMask);
    }
}
