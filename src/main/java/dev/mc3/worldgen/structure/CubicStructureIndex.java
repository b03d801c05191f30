/*
 * Indexes structure starts by every chunk column their bounds cover, so a cube lookup reads one
 * bucket and filters it by the full bounds. add stores the start in each column within its X/Z
 * range; a start spanning 2 by 3 columns is stored six times. size counts calls to add, so adding
 * the same start twice counts it twice, and lookups then return it twice.
 */
package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.ChunkPos;

/**
 * Structure starts bucketed by every chunk column their bounds cover. Reads may run concurrently with each other
 * and with {@link #add}.
 */
public final class CubicStructureIndex<T> {
    private final Map<Long, List<CubicStructureStart<T>>> columns = new ConcurrentHashMap<>();
    private final AtomicInteger size = new AtomicInteger();

    public void add(CubicStructureStart<T> start) {
        Objects.requireNonNull(start, "start");
        CubicStructureBounds bounds = start.bounds();
        for (int x = bounds.minCubeX(); x <= bounds.maxCubeX(); x++) {
            for (int z = bounds.minCubeZ(); z <= bounds.maxCubeZ(); z++) {
                // computeIfAbsent is atomic on the concurrent map, so concurrent adds to one
                // column share a single list. The copy-on-write list lets intersecting iterate
                // while an add appends.
                columns.computeIfAbsent(ChunkPos.pack(x, z), ignored -> new CopyOnWriteArrayList<>()).add(start);
            }
        }
        // The count is raised only after every bucket is written. A concurrent reader may already
        // find the start before size reflects it.
        size.incrementAndGet();
    }

    /** Starts whose bounds intersect the cube, in insertion order. */
    public List<CubicStructureStart<T>> intersecting(CubePos cube) {
        Objects.requireNonNull(cube, "cube");
        List<CubicStructureStart<T>> bucket = columns.get(ChunkPos.pack(cube.x(), cube.z()));
        if (bucket == null) {
            // Returns an immutable empty list when no start covers this column; otherwise a new
            // mutable list is returned.
            return List.of();
        }
        List<CubicStructureStart<T>> result = new ArrayList<>();
        for (CubicStructureStart<T> start : bucket) {
            // The bucket matches only the X/Z column, so this check also filters by Y.
            if (start.bounds().intersects(cube)) {
                result.add(start);
            }
        }
        return result;
    }

    /** Number of starts added. */
    public int size() {
        return size.get();
    }
}
