/*
 * Decorates a vertical span of cubes in one column and returns what that decoration produced
 * inside the span. `decorate` widens the span by a vertical halo and builds one
 * `CubeWorldGenRegion` over that window. It then runs a complete incremental decoration session
 * from each origin column around the target, all writing into that shared region. Finally it
 * harvests the target span's sections, block entities, ticks, entities and post-processing marks.
 * Per layer, `layerWindow` maps the window into layer-native y and attaches a memoized heightmap
 * scan of the terrain outside it. The static merge helpers later fold a harvested section into a
 * resident one and keep only the block entities whose decorated state survived.
 */
package dev.mc3.worldgen;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * Decorates a span of cubes in one column by running the generator's biome decoration from every origin column in
 * the 3x3 neighbourhood over a cube window widened by a vertical halo, then harvesting the results that fall inside
 * the target span.
 */
public class CubeDecorationKernel {

    /** Creates the structure manager used for one decoration window. */
    @FunctionalInterface
    public interface StructureManagerFactory {
        /**
         * Called once per `decorate` call, before any session runs, with the target column and the
         * halo-widened cube bounds; all origin sessions of that call share the returned manager.
         */
        StructureManager create(ChunkPos targetColumn, int windowMinCubeY, int windowMaxCubeY);
    }

    /** One decorated cube span's harvested outputs. */
    public record DecoratedCubeSpan(
            ChunkPos column,
            int minCubeY,
            int maxCubeY,
            Map<Integer, LevelChunkSection> sections,
            Map<Integer, LevelChunkSection> windowSections,
            Map<BlockPos, BlockEntity> blockEntities,
            Map<BlockPos, CompoundTag> blockEntityNbts,
            List<ScheduledTick<Block>> blockTicks,
            List<ScheduledTick<Fluid>> fluidTicks,
            List<Entity> entities,
            Map<Integer, short[]> postProcessing,
            List<CubeWorldGenRegion.SwallowedWrite> swallowedWrites) {
    }

    private final LayeredChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private final CubeWorldGenRegion.TerrainSource terrain;
    private final StructureManagerFactory structureManagers;
    /**
     * Handed unchanged to every decoration session this kernel begins.
     */
    private final RandomState fallbackRandomState;
    /**
     * Both mixed into each span's random seed and passed to the region.
     */
    private final long worldSeed;
    private final PalettedContainerFactory containerFactory;
    /**
     * May be null; it is only forwarded to each region.
     */
    private final @Nullable ServerLevel level;

    /** Uses the same structure manager for every decoration window. */
    public CubeDecorationKernel(
            LayeredChunkGenerator generator,
            RegistryAccess registryAccess,
            CubeWorldGenRegion.TerrainSource terrain,
            StructureManager structureManager,
            RandomState fallbackRandomState,
            long worldSeed,
            PalettedContainerFactory containerFactory,
            @Nullable ServerLevel level) {
        // Wraps the single manager in a factory lambda that ignores its column and window
        // arguments.
        this(
                generator,
                registryAccess,
                terrain,
                (targetColumn, windowMinCubeY, windowMaxCubeY) -> structureManager,
                fallbackRandomState,
                worldSeed,
                containerFactory,
                level);
    }

    public CubeDecorationKernel(
            LayeredChunkGenerator generator,
            RegistryAccess registryAccess,
            CubeWorldGenRegion.TerrainSource terrain,
            StructureManagerFactory structureManagers,
            RandomState fallbackRandomState,
            long worldSeed,
            PalettedContainerFactory containerFactory,
            @Nullable ServerLevel level) {
        // Null checks fail at construction rather than mid-decoration; only `level` may be null.
        this.generator = Objects.requireNonNull(generator, "generator");
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.structureManagers = Objects.requireNonNull(structureManagers, "structureManagers");
        this.fallbackRandomState = Objects.requireNonNull(fallbackRandomState, "fallbackRandomState");
        this.worldSeed = worldSeed;
        this.containerFactory = Objects.requireNonNull(containerFactory, "containerFactory");
        this.level = level;
    }

    /** Number of cubes above and below the target span that are decorated along with it. */
    protected int verticalOriginHaloCubes(@Nullable Identifier featureId) {
        // `decorate` calls this with null to size its window, and also passes it as a method
        // reference into the decoration, so an override can vary the halo per feature. With the
        // value 2, span [3, 5] becomes window [1, 7].
        return 2;
    }

    /**
     * Decorate {@code [minCubeY, maxCubeY]} of {@code column} and return the outputs that land inside that span.
     */
    public DecoratedCubeSpan decorate(ChunkPos column, int minCubeY, int maxCubeY) {
        Objects.requireNonNull(column, "column");
        if (minCubeY > maxCubeY) {
            throw new IllegalArgumentException("Empty cube span [" + minCubeY + ", " + maxCubeY + "]");
        }
        // A negative override is clamped to zero, so the window never shrinks below the target
        // span.
        int halo = Math.max(0, verticalOriginHaloCubes(null));
        // Clamping to the cube coordinate limits keeps the window valid at the world's vertical
        // edges.
        int windowMinCubeY = Math.max(
                CubePos.MIN_CUBE_COORDINATE, minCubeY - halo);
        int windowMaxCubeY = Math.min(
                CubePos.MAX_CUBE_COORDINATE, maxCubeY + halo);
        // Seeded per column and per span. The world seed XOR the packed column goes through
        // Stafford13 mixing. The result is XORed with the low 8 bits of `minCubeY` in bits 0-7 and
        // the low 8 bits of `maxCubeY` in bits 32-39. For example, min -1 and max 3 contribute
        // 0xFF and 3L << 32.
        var random = new WorldgenRandom(new LegacyRandomSource(
                RandomSupport.mixStafford13(worldSeed ^ ChunkPos.pack(column.x(), column.z()))
                        ^ ((minCubeY & 0xFFL)
                        | (((long) maxCubeY & 0xFFL) << 32))));
        // A single region covers the whole window and is shared by every origin session below;
        // everything harvested afterwards is read back from it.
        var region = new CubeWorldGenRegion(
                column,
                minCubeY,
                maxCubeY,
                windowMinCubeY,
                windowMaxCubeY,
                terrain,
                worldSeed,
                registryAccess,
                containerFactory,
                generator.getSeaLevel(),
                random,
                level);

        // Layers are chosen from the target span's cubes only, not from the halo.
        int[] layerIndices = selectedLayers(column, minCubeY, maxCubeY);
        StructureManager targetStructureManager =
                structureManagers.create(
                        column,
                        windowMinCubeY,
                        windowMaxCubeY);
        Map<Integer, LayeredChunkGenerator.CubeLayerWindow> layerWindows = new LinkedHashMap<>();
        for (int layerIndex : layerIndices) {
            Layer layer = generator.layers().get(layerIndex);
            // Each layer window gets the region's recorder as its drop callback, so writes the
            // layer window rejects are reported to the region.
            layerWindows.put(layerIndex, layerWindow(layer, windowMinCubeY, windowMaxCubeY, region::recordOutOfWindowWrite));
        }
        // Bundles target and window bounds, the halo lookup and an immutable copy of the per-layer
        // windows for the sessions.
        LayeredChunkGenerator.CubeDecoration decoration =
                new LayeredChunkGenerator.CubeDecoration(
                        column,
                        minCubeY,
                        maxCubeY,
                        windowMinCubeY,
                        windowMaxCubeY,
                        this::verticalOriginHaloCubes,
                        Map.copyOf(layerWindows));

        // Run the full decoration session from every origin column in the 3x3 neighbourhood of the target column.
        for (int originX = column.x() - CubeWorldGenRegion.FEATURE_ORIGIN_RADIUS;
                originX <= column.x() + CubeWorldGenRegion.FEATURE_ORIGIN_RADIUS; originX++) {
            // Covers `FEATURE_ORIGIN_RADIUS` columns on each side of the target on both axes, so
            // features rooted in neighbouring columns can reach into the target.
            for (int originZ = column.z() - CubeWorldGenRegion.FEATURE_ORIGIN_RADIUS;
                    originZ <= column.z() + CubeWorldGenRegion.FEATURE_ORIGIN_RADIUS; originZ++) {
                ChunkAccess originChunk = region.getChunk(originX, originZ);
                // Try-with-resources closes each session even when a unit throws, before the next
                // origin starts.
                try (LayeredChunkGenerator.DecorationSession session = generator.beginIncrementalBiomeDecoration(
                        region,
                        originChunk,
                        targetStructureManager,
                        fallbackRandomState,
                        layerIndices,
                        decoration)) {
                    // `runNextUnit` returns true once the session has finished; the loop body is
                    // intentionally empty.
                    while (!session.runNextUnit()) {
                        // Keep running units until the session reports completion.
                    }
                }
            }
        }

        // Sections are taken for every target cube; post-processing marks are added only for cubes
        // where the region returns a non-null array.
        Map<Integer, LevelChunkSection> sections = new LinkedHashMap<>();
        Map<Integer, short[]> postProcessing = new LinkedHashMap<>();
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            sections.put(cubeY, region.section(cubeY));
            short[] packed = region.postProcessing(cubeY);
            if (packed != null) {
                postProcessing.put(cubeY, packed);
            }
        }
        // Window sections also include the halo cubes, not just the target span.
        Map<Integer, LevelChunkSection> windowSections = new LinkedHashMap<>();
        for (int cubeY = windowMinCubeY; cubeY <= windowMaxCubeY; cubeY++) {
            windowSections.put(cubeY, region.section(cubeY));
        }

        // Keep only block entities inside the target span whose harvested block still hosts one.
        Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        // A later feature may overwrite a block after its block entity was placed. An entry is
        // kept only if the harvested state at its position still hosts one; otherwise it is logged
        // and dropped.
        region.placedBlockEntities().forEach((pos, blockEntity) -> {
            if (!insideTargetSpan(pos, minCubeY, maxCubeY)) {
                return;
            }
            if (hostsBlockEntity(sections, pos)) {
                blockEntities.put(pos, blockEntity);
            } else {
                Mc3.LOGGER.warn(
                        "Cube decoration of {} [{}, {}] dropped a block entity at {} whose harvested block does not host one",
                        column,
                        minCubeY,
                        maxCubeY,
                        pos);
            }
        });
        // Same span and hosting check as for block entities, applied to the recorded block-entity
        // NBT.
        Map<BlockPos, CompoundTag> blockEntityNbts = new LinkedHashMap<>();
        region.placedBlockEntityNbts().forEach((pos, tag) -> {
            if (!insideTargetSpan(pos, minCubeY, maxCubeY)) {
                return;
            }
            if (hostsBlockEntity(sections, pos)) {
                blockEntityNbts.put(pos, tag);
            } else {
                Mc3.LOGGER.warn(
                        "Cube decoration of {} [{}, {}] dropped block-entity NBT at {} whose harvested block does not host one",
                        column,
                        minCubeY,
                        maxCubeY,
                        pos);
            }
        });
        // Ticks are filtered by the cube y of their position only; x and z are not checked.
        List<ScheduledTick<Block>> blockTicks = region.scheduledBlockTicks().stream()
                .filter(tick -> insideTargetSpan(tick.pos(), minCubeY, maxCubeY))
                .toList();
        List<ScheduledTick<Fluid>> fluidTicks = region.scheduledFluidTicks().stream()
                .filter(tick -> insideTargetSpan(tick.pos(), minCubeY, maxCubeY))
                .toList();
        // Entities are filtered by the cube containing their block position.
        List<Entity> entities = region.freshEntities().stream()
                .filter(entity -> insideTargetSpan(entity.blockPosition(), minCubeY, maxCubeY))
                .toList();

        // Maps are copied into immutable maps; tick and entity lists come from `Stream.toList` and
        // are unmodifiable; swallowed writes are passed on as the region returns them.
        return new DecoratedCubeSpan(
                column,
                minCubeY,
                maxCubeY,
                Map.copyOf(sections),
                Map.copyOf(windowSections),
                Map.copyOf(blockEntities),
                Map.copyOf(blockEntityNbts),
                blockTicks,
                fluidTicks,
                entities,
                Map.copyOf(postProcessing),
                region.swallowedWrites());
    }

    private static boolean insideTargetSpan(BlockPos pos, int minCubeY, int maxCubeY) {
        // An arithmetic shift floors toward negative infinity, so y -1 maps to cube -1 and y 16 to
        // cube 1.
        int cubeY = pos.getY() >> 4;
        return cubeY >= minCubeY && cubeY <= maxCubeY;
    }

    /** Whether the harvested block at {@code pos} is one that hosts a block entity. */
    private static boolean hostsBlockEntity(Map<Integer, LevelChunkSection> sections, BlockPos pos) {
        // A position outside the harvested span has no section and counts as not hosting.
        LevelChunkSection section = sections.get(pos.getY() >> 4);
        return section != null
                && section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15).hasBlockEntity();
    }

    /** Sorted, distinct indices of the layers mapped to any cube in {@code [minCubeY, maxCubeY]}. */
    private int[] selectedLayers(ChunkPos column, int minCubeY, int maxCubeY) {
        // Deduplicates with `List.contains`, which is linear per lookup.
        List<Integer> selected = new ArrayList<>();
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            for (int layerIndex : generator.layerIndicesForCube(CubePos.of(column.x(), cubeY, column.z()))) {
                if (!selected.contains(layerIndex)) {
                    selected.add(layerIndex);
                }
            }
        }
        // Sorting ascending makes the result independent of cube order: cube 3 yielding [2, 0] and
        // cube 4 yielding [1] gives [0, 1, 2].
        return selected.stream().sorted().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Maps the decoration window into the layer's native y range, clamped to the layer's generation range and
     * widened to whole sections.
     */
    LayeredChunkGenerator.CubeLayerWindow layerWindow(
            Layer layer,
            int windowMinCubeY,
            int windowMaxCubeY,
            BiConsumer<BlockPos, BlockState> dropRecorder) {
        // Layer-native y is world y minus `shift`, the same convention the heightmap scan uses.
        int shift = layer.shift();
        int generationMinY = layer.generationMinY();
        int generationMaxY = generationMinY + layer.generationHeight() - 1;
        // With window cubes [1, 7], i.e. world y [16, 127], shift 64 and a layer generating y [0,
        // 255]: nativeMin = max(0, -48) = 0 and nativeMax = min(255, 63) = 63.
        int nativeMin = Math.max(generationMinY, (windowMinCubeY << 4) - shift);
        int nativeMax = Math.min(generationMaxY, (windowMaxCubeY << 4) + 15 - shift);
        // This happens when the window lies wholly above or below the layer's generation range.
        if (nativeMax < nativeMin) {
            // The window does not overlap the layer's generation range; fall back to its bottom section.
            nativeMin = generationMinY;
            nativeMax = generationMinY;
        }
        // Floor to section indices widens the range to whole sections; native y 5 lands in section
        // 0, starting at y 0.
        int nativeSectionMin = nativeMin >> 4;
        int nativeSectionMax = nativeMax >> 4;
        var sectionWindow =
                new LayerHeightAccessor((nativeSectionMin << 4), (nativeSectionMax - nativeSectionMin + 1) << 4);
        return new LayeredChunkGenerator.CubeLayerWindow(
                sectionWindow, heightmapScan(layer, sectionWindow), dropRecorder);
    }

    /**
     * Heightmap lookup for the layer's terrain outside the window: scans above the window first, then below it,
     * memoized per chunk and heightmap type. Columns with no match keep {@link Integer#MIN_VALUE}.
     */
    private LayerWorldGenLevel.OutsideWindowHeightmapScan heightmapScan(
            Layer layer, LayerHeightAccessor windowAccessor) {
        int shift = layer.shift();
        // Converts the section window back to world y so the scan can skip the window's own range.
        int windowWorldMin = windowAccessor.getMinY() + shift;
        int windowWorldMax = windowAccessor.getMinY() + windowAccessor.getHeight() - 1 + shift;
        // Scanning spans `layer.minY()` to `layer.minY() + generationHeight() - 1`, with the
        // window's world range excluded.
        int layerWorldMax = layer.minY() + layer.generationHeight() - 1;
        // A concurrent map lets the returned scan be called from several threads; the memo lives
        // as long as this layer window.
        Map<ScanKey, int[]> memo = new ConcurrentHashMap<>();
        return (chunkX, chunkZ, type, out) -> {
            int[] cached = memo.computeIfAbsent(new ScanKey(chunkX, chunkZ, type), key -> {
                int[] computed = new int[256];
                // Columns never matched by either scan keep `Integer.MIN_VALUE`.
                Arrays.fill(computed, Integer.MIN_VALUE);
                var opaque = key.type().isOpaque();
                var found = new BitSet(256);
                // The above-window scan runs first and shares `found` with the below-window scan.
                // A column matched above the window is therefore never overwritten from below.
                scanHeightmapRange(key.chunkX(), key.chunkZ(), opaque, windowWorldMax + 1, layerWorldMax, shift, computed, found);
                scanHeightmapRange(key.chunkX(), key.chunkZ(), opaque, layer.minY(), windowWorldMin - 1, shift, computed, found);
                return computed;
            });
            // The cached array is copied into the caller's buffer and never handed out, so the
            // memo stays unchanged; `out` needs at least 256 slots.
            System.arraycopy(cached, 0, out, 0, 256);
        };
    }

    /**
     * Scans {@code [worldMinY, worldMaxY]} top-down and records, for every column not yet found, the highest block
     * matching {@code opaque} in layer-native y.
     */
    private void scanHeightmapRange(
            int chunkX,
            int chunkZ,
            Predicate<BlockState> opaque,
            int worldMinY,
            int worldMaxY,
            int shift,
            int[] out,
            BitSet found) {
        // The range is empty when the window reaches the layer's top or bottom; nothing is
        // scanned.
        if (worldMaxY < worldMinY) {
            return;
        }
        int maxSection = worldMaxY >> 4;
        int minSection = worldMinY >> 4;
        // Walks sections top-down and stops early once all 256 columns are found.
        for (int sectionY = maxSection; sectionY >= minSection && found.cardinality() < 256; sectionY--) {
            var section = terrain.section(chunkX, chunkZ, sectionY);
            // Sections reporting only air are skipped without testing the predicate.
            if (section.hasOnlyAir()) {
                continue;
            }
            int sectionMinY = sectionY << 4;
            // Clips the scan to the requested range inside this section. With worldMinY 20 in
            // section 1 (y 16-31), yLo is 4; with worldMaxY 100 in section 6 (y 96-111), yHi is 4.
            int yLo = Math.max(worldMinY, sectionMinY) - sectionMinY;
            int yHi = Math.min(worldMaxY, sectionMinY + 15) - sectionMinY;
            for (int localY = yHi; localY >= yLo; localY--) {
                int worldY = sectionMinY + localY;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Column index is z * 16 + x, in the range 0 to 255.
                        int index = x | (z << 4);
                        if (found.get(index)) {
                            continue;
                        }
                        if (opaque.test(section.getBlockState(x, localY, z))) {
                            // Stored in layer-native y; the first match per column, scanning
                            // downward, is its highest.
                            out[index] = worldY - shift;
                            found.set(index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies non-air decorated states into {@code current} over {@code [minLocalY, maxLocalY]} wherever the resident
     * state may be replaced. Returns whether anything changed.
     */
    public static boolean mergeDecoratedSection(
            LevelChunkSection current, LevelChunkSection decorated, int minLocalY, int maxLocalY) {
        boolean changed = false;
        // Only `[minLocalY, maxLocalY]` is merged; rows outside it keep the resident states.
        for (int localY = minLocalY; localY <= maxLocalY; localY++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    var replacement = decorated.getBlockState(x, localY, z);
                    // Air in the decorated section is never copied, so a merge cannot clear
                    // resident blocks.
                    if (replacement.isAir()) {
                        continue;
                    }
                    var resident = current.getBlockState(x, localY, z);
                    // States are compared by identity; an equal state is skipped, so `changed`
                    // reports only real replacements.
                    if (resident != replacement && canMergeInto(resident)) {
                        current.setBlockState(x, localY, z, replacement, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /** Decorated states merge only over air or over replaceable states that hold a fluid. */
    private static boolean canMergeInto(BlockState resident) {
        // Solid states, and replaceable states that hold no fluid, keep the resident block.
        return resident.isAir() || (resident.canBeReplaced() && !resident.getFluidState().isEmpty());
    }

    /** Harvested block entities whose position ended up with the decorated block-entity-hosting state. */
    public static Map<BlockPos, BlockEntity> mergeableBlockEntities(
            LevelChunkSection merged, LevelChunkSection decorated, Map<BlockPos, BlockEntity> harvested) {
        // Entries whose position kept the resident state after merging are dropped; the result is
        // immutable.
        var result = new LinkedHashMap<BlockPos, BlockEntity>();
        harvested.forEach((pos, blockEntity) -> {
            if (matchesHarvestedState(merged, decorated, pos)) {
                result.put(pos, blockEntity);
            }
        });
        return Map.copyOf(result);
    }

    /** Harvested block-entity NBT whose position ended up with the decorated block-entity-hosting state. */
    public static Map<BlockPos, CompoundTag> mergeableBlockEntityNbts(
            LevelChunkSection merged, LevelChunkSection decorated, Map<BlockPos, CompoundTag> harvested) {
        // Same filtering as `mergeableBlockEntities`, applied to the harvested NBT.
        var result = new LinkedHashMap<BlockPos, CompoundTag>();
        harvested.forEach((pos, tag) -> {
            if (matchesHarvestedState(merged, decorated, pos)) {
                result.put(pos, tag);
            }
        });
        return Map.copyOf(result);
    }

    /** Whether the merged state at {@code pos} is the decorated state and hosts a block entity. */
    private static boolean matchesHarvestedState(
            LevelChunkSection merged, LevelChunkSection decorated, BlockPos pos) {
        // Masking with 15 gives section-local coordinates and also works for negative coordinates:
        // -1 & 15 is 15.
        int localX = pos.getX() & 15;
        int localY = pos.getY() & 15;
        int localZ = pos.getZ() & 15;
        BlockState applied = merged.getBlockState(localX, localY, localZ);
        // Identity equality with the decorated state shows the merge applied it at this position;
        // the state must also host a block entity.
        return applied == decorated.getBlockState(localX, localY, localZ) && applied.hasBlockEntity();
    }
}
