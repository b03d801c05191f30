package dev.mc3.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Names, per thread, the layer whose feature placement is currently running.
 */
public final class LayerFeatureContext {
  private static final ThreadLocal<ActiveLayer> CURRENT = new ThreadLocal<>();

  private LayerFeatureContext() {}

  static Scope push(LayerWorldGenLevel level) {
    var previous = CURRENT.get(); CURRENT.set(new ActiveLayer(level));
    return () -> { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); };
  }

  /** The layer generator for a placement callback, or the given fallback outside one. */
  public static ChunkGenerator currentOr(ChunkGenerator fallback) {
    var current = CURRENT.get();
    return current != null ? current.level().generator() : fallback;
  }

  /**
   * Converts a world-space position back to the active layer's native coordinate by
   * removing its vertical shift.
   */
  public static BlockPos nativePosition(BlockPos worldPosition) {
    var current = CURRENT.get();
    return current == null ? worldPosition
        : worldPosition.offset(0, -current.level().layer().shift(), 0);
  }

  public static boolean active() { return CURRENT.get() != null; }

  /** Marks a world position for post-processing in the active layer level. */
  public static void markPosForPostProcessing(BlockPos worldPos) {
    var current = CURRENT.get();
    if (current == null) throw new IllegalStateException("No active layer feature placement");
    current.level().markWorldPosForPostProcessing(worldPos);
  }

  /** Forwards a world-space block state to the active layer level. */
  public static void syncWorldBlockState(BlockPos worldPos, BlockState state) {
    var current = CURRENT.get();
    if (current == null) {
      throw new IllegalStateException("No active layer feature placement");
    }
    current.level().syncWorldBlockState(worldPos, state);
  }

  @FunctionalInterface public interface Scope extends AutoCloseable { @Override void close(); }

  private record ActiveLayer(LayerWorldGenLevel level) {}
}
