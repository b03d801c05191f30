package dev.mc3.worldgen;

/** Mixin accessor for the layer noise shift stored on a noise router. */
public interface LayerNoiseShiftAccess {
  int mc3$getLayerNoiseShift();

  void mc3$setLayerNoiseShift(int shift);
}
