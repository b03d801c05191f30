/*
 * Computes randomized parking delays for retrying a merge lock. The bound starts at 10 ms and
 * doubles per attempt up to a 100 ms cap, and park sleeps the calling thread for a delay drawn
 * from the upper half of that bound.
 */
package dev.mc3.worldgen;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

/** Bounds and randomizes merge-lock retries. */
final class DecorationMergeBackoff {
  static final long BASE_NANOS = 10_000_000L;
  static final long MAX_NANOS = 100_000_000L;

  private DecorationMergeBackoff() {}

  static long boundNanos(int attempt) {
    // Attempt 1 gives 10 ms and attempt 4 gives 80 ms. Attempt 5 would give 160 ms and is capped
    // at 100 ms. Clamping the shift to 20 keeps the long from overflowing for huge attempts, and
    // attempts of zero or below act like attempt 1.
    int shift = Math.min(Math.max(attempt - 1, 0), 20);
    return Math.min(MAX_NANOS, BASE_NANOS << shift);
  }

  /** Random jitter in the upper half of the bounded exponential interval. */
  static long delayNanos(int attempt, Random random) {
    long bound = boundNanos(attempt);
    long floor = bound / 2L;
    // For a 10 ms bound the floor is 5 ms, so the result falls in [5 ms, 10 ms).
    return floor + random.nextLong(bound - floor);
  }

  static void park(int attempt) {
    LockSupport.parkNanos(delayNanos(attempt, ThreadLocalRandom.current()));
  }
}
