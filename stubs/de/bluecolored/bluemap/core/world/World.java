// Stand-in for BlueMap (world): a world BlueMap renders, read chunk by chunk.
package de.bluecolored.bluemap.core.world;

import com.flowpowered.math.vector.Vector2i;
import com.flowpowered.math.vector.Vector3i;

import de.bluecolored.bluemap.core.util.Grid;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

public interface World {
	String getId();

	String getName();

	Vector3i getSpawnPoint();

	DimensionType getDimensionType();

	Grid getChunkGrid();

	Grid getRegionGrid();

	Chunk getChunk(int x, int z);

	Chunk getChunkAtBlock(int x, int z);

	Region<Chunk> getRegion(int x, int z);

	Collection<Vector2i> listRegions();

	void preloadRegionChunks(int x, int z, Predicate<Vector2i> predicate);

	void invalidateChunkCache();

	void invalidateChunkCache(int x, int z);

	void iterateEntities(int x, int y, int z, int t, Consumer<Entity> consumer);
}
