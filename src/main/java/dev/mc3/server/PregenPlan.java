package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.structure.LayerKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.world.level.ChunkPos;

/**
 * Pure geometry and progress state for {@code /mc3pregen}: which stacked cubes belong to a column
 * (clipped by the dimension's configured layer coverage), and a column cursor that walks the request
 * area in chunk rings out from the target and can start at a persisted resume column.
 */
final class PregenPlan {
    /** Largest accepted request radius, in chunks. */
    static final int MAX_RADIUS_CHUNKS = 512;

    private final int centerChunkX;
    private final int centerChunkZ;
    private final int radiusChunks;
    private final int minChunkX;
    private final int maxChunkX;
    private final int minChunkZ;
    private final int maxChunkZ;
    private final List<CubeYInterval> coverage;
    private final int bandsPerColumn;
    private final long totalColumns;

    /** One contiguous, inclusive cube-Y range of a stacked column. */
    record CubeYInterval(int minY, int maxY) {
    }

    private PregenPlan(int centerChunkX, int centerChunkZ, int radiusChunks, int minChunkX, int maxChunkX,
            int minChunkZ, int maxChunkZ, List<CubeYInterval> coverage, int bandsPerColumn) {
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.radiusChunks = radiusChunks;
        this.minChunkX = minChunkX;
        this.maxChunkX = maxChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkZ = maxChunkZ;
        this.coverage = coverage;
        this.bandsPerColumn = bandsPerColumn;
        this.totalColumns = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
    }

    /**
     * Builds a plan for a request area: {@code radiusChunks} around the center chunk,
     * clipped to the given bounds, with per-column cube-Y intervals limited to the configured layer Ys
     * clipped to the request's interval.
     *
     * @throws IllegalArgumentException for an out-of-range radius, an inverted or uncovered cube-Y range,
     *         or a request lying entirely outside the world border
     */
    static PregenPlan create(int centerChunkX, int centerChunkZ, int radiusChunks, int minCubeY, int maxCubeY,
            List<LayerKey> layers, int boundMinChunkX, int boundMaxChunkX,
            int boundMinChunkZ, int boundMaxChunkZ) {
        if (radiusChunks < 0 || radiusChunks > MAX_RADIUS_CHUNKS) {
            throw new IllegalArgumentException("radius must be between 0 and " + MAX_RADIUS_CHUNKS
                    + " chunks, got " + radiusChunks);
        }
        if (minCubeY > maxCubeY) {
            throw new IllegalArgumentException("minCubeY must not exceed maxCubeY, got " + minCubeY + " > " + maxCubeY);
        }
        List<CubeYInterval> coverage = cubeCoverage(layers, minCubeY, maxCubeY);
        if (coverage.isEmpty()) {
            throw new IllegalArgumentException("no configured layer intersects cube Y range "
                    + minCubeY + ".." + maxCubeY);
        }
        int minX = Math.max(centerChunkX - radiusChunks, boundMinChunkX);
        int maxX = Math.min(centerChunkX + radiusChunks, boundMaxChunkX);
        int minZ = Math.max(centerChunkZ - radiusChunks, boundMinChunkZ);
        int maxZ = Math.min(centerChunkZ + radiusChunks, boundMaxChunkZ);
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("the requested area lies entirely outside the world border");
        }
        return new PregenPlan(centerChunkX, centerChunkZ, radiusChunks, minX, maxX, minZ, maxZ, coverage,
                bandsIntersecting(layers, minCubeY, maxCubeY));
    }

    /**
     * The request interval clipped to the configured layer Ys, as sorted disjoint ranges; overlapping or
     * adjacent ranges are merged.
     */
    static List<CubeYInterval> cubeCoverage(List<LayerKey> layers, int minCubeY, int maxCubeY) {
        List<CubeYInterval> intersecting = new ArrayList<>();
        for (LayerKey layer : layers) {
            int min = Math.max(minCubeY, layer.minCubeY());
            int max = Math.min(maxCubeY, layer.maxCubeY());
            if (min <= max) {
                intersecting.add(new CubeYInterval(min, max));
            }
        }
        intersecting.sort(Comparator.comparingInt(CubeYInterval::minY));
        List<CubeYInterval> merged = new ArrayList<>();
        for (CubeYInterval interval : intersecting) {
            if (!merged.isEmpty() && interval.minY() <= merged.getLast().maxY() + 1) {
                CubeYInterval last = merged.removeLast();
                merged.add(new CubeYInterval(last.minY(), Math.max(last.maxY(), interval.maxY())));
            } else {
                merged.add(interval);
            }
        }
        return List.copyOf(merged);
    }

    /** Number of layer bands intersecting the request interval. */
    static int bandsIntersecting(List<LayerKey> layers, int minCubeY, int maxCubeY) {
        int count = 0;
        for (LayerKey layer : layers) {
            if (Math.max(minCubeY, layer.minCubeY()) <= Math.min(maxCubeY, layer.maxCubeY())) {
                count++;
            }
        }
        return count;
    }

    /** A fresh cursor starting from the center column. */
    ColumnCursor cursor() {
        return new ColumnCursor(centerChunkX, centerChunkZ, radiusChunks, minChunkX, maxChunkX, minChunkZ, maxChunkZ);
    }

    /**
     * A cursor whose next column is {@code packedColumn}. Rings are enumerated in {@link ColumnCursor}'s
     * perimeter order, so the resume point is derived from the column's coordinates rather than scanned.
     */
    ColumnCursor cursorResumingAt(long packedColumn) {
        int dx = ChunkPos.getX(packedColumn) - centerChunkX;
        int dz = ChunkPos.getZ(packedColumn) - centerChunkZ;
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        long index;
        if (ring == 0) {
            index = 0;
        } else if (dz == -ring && dx < ring) {             // top edge: dx from -ring up to ring-1
            index = dx + ring;
        } else if (dx == ring && dz < ring) {              // right edge: dz from -ring up to ring-1
            index = 2L * ring + (dz + ring);
        } else if (dz == ring && dx > -ring) {             // bottom edge: dx from ring down to -ring+1
            index = 4L * ring + (ring - dx);
        } else {                                           // left edge: dz from ring down to -ring+1
            index = 6L * ring + (ring - dz);
        }
        return new ColumnCursor(centerChunkX, centerChunkZ, radiusChunks, minChunkX, maxChunkX, minChunkZ, maxChunkZ,
                ring, index);
    }

    /** Cube positions owned by the column, spanning the clipped vertical coverage in ascending cube-Y order. */
    List<CubePos> cubesOf(int chunkX, int chunkZ) {
        List<CubePos> cubes = new ArrayList<>(cubesPerColumn());
        for (CubeYInterval interval : coverage) {
            for (int y = interval.minY(); y <= interval.maxY(); y++) {
                cubes.add(CubePos.of(chunkX, y, chunkZ));
            }
        }
        return cubes;
    }

    /**
     * A tracking view for the column, centered on the coverage midpoint with no horizontal radius and a
     * vertical radius that reaches both ends of the coverage.
     */
    CubeTrackingView columnView(int chunkX, int chunkZ) {
        int minY = coverage.getFirst().minY();
        int maxY = coverage.getLast().maxY();
        int midY = (minY + maxY) / 2;
        int verticalRadius = Math.max(midY - minY, maxY - midY);
        return CubeTrackingView.of(CubePos.of(chunkX, midY, chunkZ), 0, verticalRadius);
    }

    int centerChunkX() {
        return centerChunkX;
    }

    int centerChunkZ() {
        return centerChunkZ;
    }

    int radiusChunks() {
        return radiusChunks;
    }

    int cubesPerColumn() {
        int count = 0;
        for (CubeYInterval interval : coverage) {
            count += interval.maxY() - interval.minY() + 1;
        }
        return count;
    }

    /** Layer bands per column that intersect the request's cube-Y range. */
    int bandsPerColumn() {
        return bandsPerColumn;
    }

    long totalColumns() {
        return totalColumns;
    }

    /** Walks the area one chunk ring at a time; a fresh cursor starts at the center column. */
    static final class ColumnCursor {
        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private int ring;
        private long index;
        private boolean hasNext;
        private long nextPacked;

        ColumnCursor(int centerX, int centerZ, int radius, int minX, int maxX, int minZ, int maxZ) {
            this(centerX, centerZ, radius, minX, maxX, minZ, maxZ, 0, 0);
        }

        ColumnCursor(int centerX, int centerZ, int radius, int minX, int maxX, int minZ, int maxZ,
                int startRing, long startIndex) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.ring = startRing;
            this.index = startIndex;
            advance();
        }

        boolean hasNext() {
            return hasNext;
        }

        /** The packed position the next {@link #next()} returns, without consuming it. */
        long peek() {
            if (!hasNext) {
                throw new NoSuchElementException("pregeneration column cursor is exhausted");
            }
            return nextPacked;
        }

        long next() {
            if (!hasNext) {
                throw new NoSuchElementException("pregeneration column cursor is exhausted");
            }
            long result = nextPacked;
            advance();
            return result;
        }

        private void advance() {
            while (ring <= radius) {
                long perimeter = ring == 0 ? 1 : 8L * ring;
                while (index < perimeter) {
                    int x = perimeterX(ring, index);
                    int z = perimeterZ(ring, index);
                    index++;
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        nextPacked = ChunkPos.pack(x, z);
                        hasNext = true;
                        return;
                    }
                }
                ring++;
                index = 0;
            }
            hasNext = false;
        }

        /** Perimeter points in order: top edge left-to-right, right edge top-to-bottom, bottom edge right-to-left, left edge bottom-to-top. */
        private int perimeterX(int ring, long index) {
            if (ring == 0) {
                return centerX;
            }
            long side = 2L * ring;
            if (index < side) {
                return centerX - ring + (int) index;
            }
            if (index < 2 * side) {
                return centerX + ring;
            }
            if (index < 3 * side) {
                return centerX + ring - (int) (index - 2 * side);
            }
            return centerX - ring;
        }

        private int perimeterZ(int ring, long index) {
            if (ring == 0) {
                return centerZ;
            }
            long side = 2L * ring;
            if (index < side) {
                return centerZ - ring;
            }
            if (index < 2 * side) {
                return centerZ - ring + (int) (index - side);
            }
            if (index < 3 * side) {
                return centerZ + ring;
            }
            return centerZ + ring - (int) (index - 3 * side);
        }
    }
}
