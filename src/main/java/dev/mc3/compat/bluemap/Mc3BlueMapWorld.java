package dev.mc3.compat.bluemap;

import com.flowpowered.math.vector.Vector2i;
import com.flowpowered.math.vector.Vector3i;

import de.bluecolored.bluemap.core.util.Grid;
import de.bluecolored.bluemap.core.world.Chunk;
import de.bluecolored.bluemap.core.world.DimensionType;
import de.bluecolored.bluemap.core.world.Entity;
import de.bluecolored.bluemap.core.world.Region;
import de.bluecolored.bluemap.core.world.World;

import dev.mc3.server.LevelCubeRepository;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * BlueMap {@link World} implementation backed by MC³'s 16x16x16 cube storage.
 * Each instance represents one dimension.
 *
 * <p>Derives the world ID from the Minecraft dimension ID with ':' replaced by '_' and an
 * {@code mc3_} prefix (e.g., {@code mc3_minecraft_overworld}), distinguishing MC³ worlds from
 * vanilla worlds.</p>
 */
public class Mc3BlueMapWorld implements World {
    private final ServerLevel level;
    private final LevelCubeRepository repository;
    private final String id;
    private final String name;

    public Mc3BlueMapWorld(ServerLevel level) {
        this.level = level;
        this.repository = LevelCubeRepository.get(level);
        var dimKey = level.dimension();
        this.id = dimKey.identifier().toString().replace(':', '_');
        this.name = dimKey.identifier().toString().replace(":", "_");
    }

    @Override
    public String getId() {
        return "mc3_" + id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Vector3i getSpawnPoint() {
        BlockPos spawn = level.getRespawnData().globalPos().pos();
        return new Vector3i(spawn.getX(), spawn.getY(), spawn.getZ());
    }

    @Override
    public DimensionType getDimensionType() {
        return level.dimensionType().hasSkyLight()
                ? DimensionType.OVERWORLD : DimensionType.NETHER;
    }

    @Override
    public Grid getChunkGrid() {
        return new Grid(16, 16);
    }

    @Override
    public Grid getRegionGrid() {
        return new Grid(512, 512);
    }

    @Override
    public Chunk getChunk(int x, int z) {
        return new Mc3BlueMapChunk(level, repository, x, z);
    }

    @Override
    public Chunk getChunkAtBlock(int x, int z) {
        return getChunk(x >> 4, z >> 4);
    }

    @Override
    public Region<Chunk> getRegion(int x, int z) {
        return null;
    }

    @Override
    public Collection<Vector2i> listRegions() {
        return List.of();
    }

    @Override
    public void preloadRegionChunks(int x, int z, Predicate<Vector2i> predicate) {
        // No-op: cube data is read directly from the repository.
    }

    @Override
    public void invalidateChunkCache() {
        // No-op: this world keeps no chunk cache.
    }

    @Override
    public void invalidateChunkCache(int x, int z) {
        // No-op: this world keeps no chunk cache.
    }

    @Override
    public void iterateEntities(int x, int y, int z, int t, Consumer<Entity> consumer) {
        // No entities are reported to BlueMap.
    }
}
