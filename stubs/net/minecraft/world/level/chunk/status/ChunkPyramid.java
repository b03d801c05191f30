// Stand-in for Minecraft (ChunkPyramid): the steps to each status.
package net.minecraft.world.level.chunk.status;

import java.util.HashMap;
import java.util.Map;

/** The generation step to each chunk status. */
public final class ChunkPyramid {
	public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid();

	private final Map<ChunkStatus, ChunkStep> steps = new HashMap<>();

	public ChunkStep getStepTo(ChunkStatus status) {
		return this.steps.computeIfAbsent(status, target -> new ChunkStep(target, (context, step, cache, chunk) ->
				java.util.concurrent.CompletableFuture.completedFuture(chunk)));
	}
}
