// Stand-in for Minecraft (client chunk cache): the client level's columns, created and filled from chunk packets.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

public class ClientChunkCache extends ChunkSource implements LightChunkGetter {
	private final ClientLevel level;
	private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
	private final LevelLightEngine lightEngine;

	public ClientChunkCache(final ClientLevel level) {
		this.level = level;
		this.lightEngine = new LevelLightEngine(this, true, level.dimensionType().hasSkyLight());
	}

	@Override
	public @Nullable LevelChunk getChunkNow(final int chunkX, final int chunkZ) {
		return this.chunks.get(new ChunkPos(chunkX, chunkZ));
	}

	/** Fills the column from a chunk packet, creating and keeping it first when the cache has none there. */
	public @Nullable LevelChunk replaceWithPacketData(final int chunkX, final int chunkZ, final FriendlyByteBuf buffer,
			final Map<Heightmap.Types, long[]> heightmaps,
			final Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
		final ChunkPos pos = new ChunkPos(chunkX, chunkZ);
		final LevelChunk chunk = this.chunks.computeIfAbsent(pos, key -> new LevelChunk(this.level, key));
		chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
		return chunk;
	}

	/** Re-rendering of a section that became (non-)empty: nothing is rendered by the stand-in. */
	public void onSectionEmptinessChanged(final int sectionX, final int sectionY, final int sectionZ,
			final boolean empty) {
	}

	public LevelLightEngine getLightEngine() {
		return this.lightEngine;
	}

	@Override
	public ClientLevel getLevel() {
		return this.level;
	}
}
