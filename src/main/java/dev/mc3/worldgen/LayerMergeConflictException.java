package dev.mc3.worldgen;

/** Signals a conflict while merging layer terrain. */
final class LayerMergeConflictException extends IllegalStateException {
  LayerMergeConflictException(String message) {
    super(message);
  }
}
