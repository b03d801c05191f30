package dev.mc3.worldgen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Runs layer surface tasks on a fixed pool of daemon worker threads. Submission blocks on a fair (FIFO) semaphore,
 * so at most the permit count of tasks are in flight at once; a permit is released when its task finishes.
 */
final class SurfaceLayerDispatcher {

	static final int DEFAULT_PERMITS =
			Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() / 2));

	static final SurfaceLayerDispatcher SHARED = new SurfaceLayerDispatcher(DEFAULT_PERMITS);

	private final Semaphore admission;
	private final ExecutorService workers;
	private final int permitCount;

	SurfaceLayerDispatcher(int permits) {
		if (permits < 1) {
			throw new IllegalArgumentException("permits must be positive");
		}
		this.permitCount = permits;
		this.admission = new Semaphore(permits, true);
		AtomicInteger sequence = new AtomicInteger();
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread(runnable, "mc3-layer-surface-" + sequence.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		// Platform daemon threads, one per permit.
		this.workers = Executors.newFixedThreadPool(permits, factory);
	}

	int availablePermits() {
		return admission.availablePermits();
	}

	int permitBudget() {
		return permitCount;
	}

	<T> CompletableFuture<T> supplyBounded(Supplier<T> task) {
		admission.acquireUninterruptibly();
		try {
			return CompletableFuture.supplyAsync(() -> {
				try {
					return task.get();
				} finally {
					admission.release();
				}
			}, workers);
		} catch (Throwable submissionFailure) {
			admission.release();
			throw submissionFailure;
		}
	}
}
