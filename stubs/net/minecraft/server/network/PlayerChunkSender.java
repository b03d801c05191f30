// Stand-in for Minecraft (player chunk sender): paces the chunk batches sent to one player.
package net.minecraft.server.network;

import dev.mc3.server.CubeSender;
import dev.mc3.server.PlayerChunkSenderAccess;

// as MC³'s PlayerChunkSenderMixin adds at run time
public class PlayerChunkSender implements PlayerChunkSenderAccess {
	private final CubeSender mc3$cubeSender = new CubeSender();
	private final boolean memoryConnection;
	/**
	 * Stays 9, and the maximum below stays 1, because no method here changes them; Minecraft
	 * updates both when the client acknowledges chunk batches.
	 */
	private float desiredChunksPerTick = 9.0F;
	private float batchQuota;
	private int unacknowledgedBatches;
	private int maxUnacknowledgedBatches = 1;

	public PlayerChunkSender(final boolean memoryConnection) {
		this.memoryConnection = memoryConnection;
	}

	@Override
	public CubeSender mc3$getCubeSender() {
		return this.mc3$cubeSender;
	}

	@Override
	public float mc3$getBatchQuota() {
		return this.batchQuota;
	}

	@Override
	public void mc3$setBatchQuota(final float batchQuota) {
		this.batchQuota = batchQuota;
	}

	@Override
	public int mc3$getUnacknowledgedBatches() {
		return this.unacknowledgedBatches;
	}

	@Override
	public void mc3$setUnacknowledgedBatches(final int batches) {
		this.unacknowledgedBatches = batches;
	}

	@Override
	public int mc3$getMaxUnacknowledgedBatches() {
		return this.maxUnacknowledgedBatches;
	}

	@Override
	public float mc3$getDesiredChunksPerTick() {
		return this.desiredChunksPerTick;
	}

	@Override
	public boolean mc3$isMemoryConnection() {
		return this.memoryConnection;
	}
}
