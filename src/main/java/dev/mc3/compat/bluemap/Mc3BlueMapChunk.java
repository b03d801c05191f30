/*
 * Serves BlueMap's reads of blocks, light and surface heights for one 16×16 column from copies of
 * resident cubes. Each read turns a world Y into a cube index (y >> 4) and goes through
 * snapshot(), which copies a cube's section and both light arrays once and caches them by cube Y
 * for the life of this object. Cubes outside the computed range, or not resident, read as an empty
 * snapshot. Surface heights are computed lazily on first request and reused, while block states
 * share one static cache across all instances.
 */
package dev.mc3.compat.bluemap;

import de.bluecolored.bluemap.core.world.BlockState;
import de.bluecolored.bluemap.core.world.Chunk;
import de.bluecolored.bluemap.core.world.LightData;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * BlueMap {@link Chunk} backed by MC³'s resident cubes for one column.
 *
 * <p>Block and light data are read from per-cube snapshots; vanilla chunk state is not used.</p>
 */
public class Mc3BlueMapChunk implements Chunk {
    private static final int CUBE_SIZE = 16;
    /**
     * Masking with 15 gives the local coordinate 0..15 for negative values too, e.g. -1 & 15 = 15.
     */
    private static final int SECTION_MASK = CUBE_SIZE - 1;
    /**
     * Shared by all columns and threads and keyed by Block, so every state of one block maps to a
     * single BlueMap state.
     */
    private static final ConcurrentHashMap<Block, BlockState> BLOCK_STATE_CACHE = new ConcurrentHashMap<>();

    /**
     * Null fields mean the cube has no data; ABSENT is the one shared empty instance.
     */
    private record CubeSnapshot(LevelChunkSection section, byte[] skyLight, byte[] blockLight) {
        private static final CubeSnapshot ABSENT = new CubeSnapshot(null, null, null);
    }

    private final LevelCubeRepository repository;
    private final int chunkX;
    private final int chunkZ;
    private final int minCubeY;
    private final int maxCubeY;
    /**
     * Entries are never removed, so a cube found absent on first read stays absent for this object
     * even if it loads later.
     */
    private final ConcurrentHashMap<Integer, CubeSnapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Volatile so a finished array is seen by other threads; two threads may both compute it from
     * the same cached snapshots, and the last write wins.
     */
    private volatile int[] surfaceHeights;

    public Mc3BlueMapChunk(ServerLevel level, LevelCubeRepository repo, int chunkX, int chunkZ) {
        this.repository = repo;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;

        // Default range comes from the level height; >> 4 floors, so minY -64 gives cube -4.
        int min = level.getMinY() >> 4;
        int max = level.getMaxY() >> 4;
        // With layers present, the range becomes the union of all layer cube ranges; an empty
        // layer list keeps the level bounds instead of leaving the MAX/MIN sentinels.
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered
                && !layered.layers().isEmpty()) {
            min = Integer.MAX_VALUE;
            max = Integer.MIN_VALUE;
            for (Layer layer : layered.layers()) {
                min = Math.min(min, layer.minCubeY());
                max = Math.max(max, layer.maxCubeY());
            }
        }
        this.minCubeY = min;
        this.maxCubeY = max;
    }

    @Override
    public boolean isGenerated() {
        return true;
    }

    @Override
    public boolean hasLightData() {
        return true;
    }

    @Override
    public BlockState getBlockState(int x, int y, int z) {
        CubeSnapshot snapshot = snapshot(y >> 4);
        LevelChunkSection section = snapshot.section();
        if (section == null) return BlockState.AIR;

        // BlueMap states are cached per block, so block-state properties are not carried over.
        net.minecraft.world.level.block.state.BlockState state =
                section.getBlockState(x & SECTION_MASK, y & SECTION_MASK, z & SECTION_MASK);
        // The first state seen for a block decides the cached entry.
        return BLOCK_STATE_CACHE.computeIfAbsent(state.getBlock(), ignored -> {
            String id = BlueMapCompat.getBlockStateId(state);
            return id.equals("minecraft:air") ? BlockState.AIR : new BlockState(id);
        });
    }

    @Override
    public LightData getLightData(int x, int y, int z, LightData target) {
        // A new holder is allocated only when the caller passes none.
        if (target == null) target = new LightData(0, 0);
        CubeSnapshot snapshot = snapshot(y >> 4);
        int localX = x & SECTION_MASK;
        int localY = y & SECTION_MASK;
        int localZ = z & SECTION_MASK;
        // For an absent cube both light arrays passed here are null.
        int sky = BlueMapCompat.lightNibble(snapshot.skyLight(), localX, localY, localZ);
        int block = BlueMapCompat.lightNibble(snapshot.blockLight(), localX, localY, localZ);
        return target.set(sky, block);
    }

    @Override
    public int getMinY(int x, int z) {
        // For example, minCubeY -4 gives -64.
        return minCubeY << 4;
    }

    @Override
    public int getMaxY(int x, int z) {
        // The top is inclusive: maxCubeY 19 gives 304 + 15 = 319.
        return (maxCubeY << 4) + SECTION_MASK;
    }

    @Override
    public boolean hasWorldSurfaceHeights() {
        return true;
    }

    @Override
    public int getWorldSurfaceY(int x, int z) {
        int[] heights = surfaceHeights;
        if (heights == null) {
            heights = computeSurfaceHeights();
            surfaceHeights = heights;
        }
        // Index is z * 16 + x, e.g. x=3, z=2 gives 35.
        return heights[((z & SECTION_MASK) << 4) | (x & SECTION_MASK)];
    }

    private int[] computeSurfaceHeights() {
        int[] heights = new int[CUBE_SIZE * CUBE_SIZE];
        // Columns with no non-air block keep the bottom Y.
        Arrays.fill(heights, minCubeY << 4);
        boolean[] found = new boolean[heights.length];
        int undecided = heights.length;

        // Scans cubes from the top down and stops once all 256 columns are decided.
        for (int cubeY = maxCubeY; cubeY >= minCubeY && undecided > 0; cubeY--) {
            LevelChunkSection section = snapshot(cubeY).section();
            if (section == null || section.hasOnlyAir()) continue;

            for (int localZ = 0; localZ < CUBE_SIZE; localZ++) {
                for (int localX = 0; localX < CUBE_SIZE; localX++) {
                    int columnIndex = (localZ << 4) | localX;
                    if (found[columnIndex]) continue;
                    // Within a cube, the first non-air block from the top is the surface, since
                    // higher cubes had none in this column.
                    for (int localY = CUBE_SIZE - 1; localY >= 0; localY--) {
                        if (!section.getBlockState(localX, localY, localZ).isAir()) {
                            heights[columnIndex] = (cubeY << 4) + localY;
                            found[columnIndex] = true;
                            undecided--;
                            break;
                        }
                    }
                }
            }
        }
        return heights;
    }

    private CubeSnapshot snapshot(int cubeY) {
        // Out-of-range cubes are not cached.
        if (cubeY < minCubeY || cubeY > maxCubeY) return CubeSnapshot.ABSENT;

        return snapshots.computeIfAbsent(cubeY, key -> {
            ResidentCube cube = repository.getReferencedResidentOrNull(CubePos.of(chunkX, key, chunkZ));
            if (cube == null) return CubeSnapshot.ABSENT;
            // Holding the cube's lock keeps other code that locks the same cube from running
            // between the three copies.
            synchronized (cube) {
                return new CubeSnapshot(
                        cube.sectionSnapshot(),
                        cube.skyLightSnapshot(),
                        cube.blockLightSnapshot());
            }
        });
    }
}
