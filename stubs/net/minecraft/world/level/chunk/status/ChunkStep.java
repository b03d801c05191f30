// Stand-in for Minecraft (ChunkStep): one generation step towards a status.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The step that brings a chunk to its target status. */
public record ChunkStep(ChunkStatus targetStatus, ChunkStatusTask task) {
	public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
		return this.task.doWork(context, this, cache, chunk);
	}
}
