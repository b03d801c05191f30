/*
 * Declares a map-like store of values keyed by cube position, where reads and removals return
 * Optional and snapshot yields a map of the current entries.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Small storage facade keyed by cube position.
 */
public interface CubeStorage<V> {
  Optional<V> get(CubePos position);
  Optional<V> put(CubePos position, V value);
  V computeIfAbsent(CubePos position, Function<? super CubePos, ? extends V> factory);
  Optional<V> remove(CubePos position);
  boolean contains(CubePos position);
  int size();
  Map<CubePos, V> snapshot();
}
