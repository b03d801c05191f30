package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * Generates structure starts for chunk columns and indexes them by cube.
 *
 * <p>Generation is delegated to the active {@link LayeredChunkGenerator}. Returned starts are only
 * index metadata; call {@link #freshCopy} when cube-local references need their own mutable piece
 * graph.</p>
 */
public final class CubicStructureStartProvider {
    /** Radius, in chunks, of origin columns resolved around a queried column. */
    public static final int STRUCTURE_ORIGIN_RADIUS = 8;

    private final LayeredChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private final ChunkGeneratorStructureState structureState;
    private final @Nullable StructureTemplateManager structureTemplateManager;
    private final ResourceKey<Level> level;
    private final CubicStructureIndex<StructureStart> index = new CubicStructureIndex<>();
    private final Object lock = new Object();
    private final Map<Long, Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureStart>>>> columnCache = new HashMap<>();
    private final Map<CubicStructureKey, CompoundTag> serialized = new ConcurrentHashMap<>();

    public CubicStructureStartProvider(LayeredChunkGenerator generator, RegistryAccess registryAccess,
                                       ChunkGeneratorStructureState structureState,
                                       @Nullable StructureTemplateManager structureTemplateManager,
                                       ResourceKey<Level> level) {
        this.generator = Objects.requireNonNull(generator, "generator");
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
        this.structureState = Objects.requireNonNull(structureState, "structureState");
        this.structureTemplateManager = structureTemplateManager;
        this.level = Objects.requireNonNull(level, "level");
    }

    /**
     * Resolves all structure placements whose origin is exactly this chunk column.
     */
    public List<CubicStructureStart<StructureStart>> startsForColumn(ChunkPos column) {
        Objects.requireNonNull(column, "column");
        synchronized (lock) {
            Map<Holder<StructureSet>, Optional<CubicStructureStart<StructureStart>>> resolved =
                    columnCache.computeIfAbsent(column.pack(), unused -> new HashMap<>());
            List<CubicStructureStart<StructureStart>> result = new ArrayList<>();
            for (Holder<StructureSet> setHolder : structureState.possibleStructureSets()) {
                Optional<CubicStructureStart<StructureStart>> start = resolved.get(setHolder);
                if (start == null) {
                    start = resolve(column, setHolder);
                    resolved.put(setHolder, start);
                }
                start.ifPresent(result::add);
            }
            return List.copyOf(result);
        }
    }

    /**
     * Returns the indexed starts that intersect the given column within the cube range, after
     * resolving the origin columns around it.
     */
    public List<CubicStructureStart<StructureStart>> startsIntersecting(ChunkPos column, int minCubeY, int maxCubeY) {
        Objects.requireNonNull(column, "column");
        // A structure can be many cubes from its origin. Resolve nearby column origins first so an
        // intersection query near the bounds edge cannot miss a start because nobody queried its origin.
        for (int originX = column.x() - STRUCTURE_ORIGIN_RADIUS; originX <= column.x() + STRUCTURE_ORIGIN_RADIUS; originX++) {
            for (int originZ = column.z() - STRUCTURE_ORIGIN_RADIUS; originZ <= column.z() + STRUCTURE_ORIGIN_RADIUS; originZ++) {
                startsForColumn(new ChunkPos(originX, originZ));
            }
        }
        Map<CubicStructureKey, CubicStructureStart<StructureStart>> found = new TreeMap<>();
        for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
            for (CubicStructureStart<StructureStart> start : index.intersecting(CubePos.of(column.x(), cubeY, column.z()))) {
                found.putIfAbsent(start.key(), start);
            }
        }
        return List.copyOf(found.values());
    }

    public int knownStartCount() {
        return index.size();
    }

    /**
     * Reloads one indexed start from its serialized snapshot into an independent graph, so the same
     * start can be generated by any number of cubes without mutable piece state being shared.
     */
    public StructureStart freshCopy(CubicStructureStart<StructureStart> start) {
        Objects.requireNonNull(start, "start");
        CompoundTag tag = serialized.get(start.key());
        if (tag == null) {
            throw new IllegalStateException("Start was not generated by this provider: " + start.key());
        }
        StructureStart copy = StructureStart.loadStaticStart(new StructurePieceSerializationContext(null,
                registryAccess, structureTemplateManager), tag, structureState.getLevelSeed());
        if (copy == null) {
            throw new IllegalStateException("Start snapshot did not reload: " + start.key());
        }
        return copy;
    }

    private Optional<CubicStructureStart<StructureStart>> resolve(ChunkPos column, Holder<StructureSet> setHolder) {
        StructureSet set = setHolder.value();
        StructurePlacement placement = set.placement();
        if (!placement.isStructureChunk(structureState, column.x(), column.z())) {
            return Optional.empty();
        }
        // Weighted selection for multi-member sets, retrying with the remaining options when one fails.
        return LayeredChunkGenerator.firstWeightedStart(set.structures(), structureState.getLevelSeed(), column,
                selected -> generate(column, selected));
    }

    private Optional<CubicStructureStart<StructureStart>> generate(ChunkPos column,
                                                                   StructureSet.StructureSelectionEntry selected) {
        Optional<LayeredChunkGenerator.GeneratedLayeredStart> generated = generator.generateLayeredStart(selected,
                registryAccess, structureTemplateManager, structureState.getLevelSeed(), column, 0,
                level, structureState.randomState());
        if (generated.isEmpty()) {
            return Optional.empty();
        }
        LayeredChunkGenerator.GeneratedLayeredStart result = generated.get();
        Layer layer = generator.layers().get(result.layerIndex());
        CubicStructureBounds bounds = CubicStructureBounds.from(result.start().getBoundingBox());
        CubePos originCube = CubePos.of(column.x(), bounds.minY() >> 4, column.z());
        CubicStructureStart<StructureStart> start = new CubicStructureStart<>(
                new CubicStructureKey(result.structure(), LayerKey.of(layer), originCube),
                bounds,
                result.start()
        );
        index.add(start);
        serialized.put(start.key(), result.start().createTag(new StructurePieceSerializationContext(
                null,
                registryAccess,
                structureTemplateManager
        ), column));
        return Optional.of(start);
    }
}
