/*
 * Counts nested scopes per thread: enter raises the count and returns a Scope whose close restores
 * the prior count.
 */
package dev.mc3.worldgen;

/** Tracks, per thread, whether a carver scope is active; scopes may nest. */
public final class LayerCarverContext {
  private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<>();

  private LayerCarverContext() {}

  public static Scope enter() {
    var previous = DEPTH.get();
    DEPTH.set(previous == null ? 1 : previous + 1);
    // Close restores the captured value rather than decrementing, so scopes should close innermost
    // first.
    return () -> {
      if (previous == null) {
        DEPTH.remove();
      } else {
        DEPTH.set(previous);
      }
    };
  }

  public static boolean active() {
    var depth = DEPTH.get();
    return depth != null && depth > 0;
  }

  @FunctionalInterface
  public interface Scope extends AutoCloseable {
    @Override
    void close();
  }
}
