package dev.mc3.server;

/**
 * Accessors for the cube-sending state attached to a player's chunk sender.
 */
public interface PlayerChunkSenderAccess {
	/** This connection's cube sender. */
	CubeSender mc3$getCubeSender();

	/** This connection's batch quota. */
	float mc3$getBatchQuota();

	void mc3$setBatchQuota(float value);

	float mc3$getDesiredChunksPerTick();

	/** The number of batches not yet acknowledged by the client. */
	int mc3$getUnacknowledgedBatches();

	void mc3$setUnacknowledgedBatches(int value);

	/** The maximum number of unacknowledged batches allowed for this connection. */
	int mc3$getMaxUnacknowledgedBatches();

	/** Whether this connection is an in-memory (local) connection. */
	boolean mc3$isMemoryConnection();
}
