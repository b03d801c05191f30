/*
 * Implements the cube store over a ConcurrentHashMap, so only positions that were put or computed
 * hold entries. Each operation rejects a null position with NullPointerException, and null values
 * are refused, so an empty Optional always means the position is absent. snapshot returns an
 * unmodifiable copy of the entries.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Thread-safe sparse cube store. Only inserted cube coordinates allocate map entries.
 */
public final class SparseCubeStorage<V> implements CubeStorage<V> {
  private final ConcurrentMap<CubePos, V> cubes = new ConcurrentHashMap<>();

  @Override
  public Optional<V> get(final CubePos position) {
    return Optional.ofNullable(this.cubes.get(requirePosition(position)));
  }

  @Override
  public Optional<V> put(final CubePos position, final V value) {
    return Optional.ofNullable(this.cubes.put(requirePosition(position), requireValue(value)));
  }

  @Override
  public V computeIfAbsent(final CubePos position, final Function<? super CubePos, ? extends V> factory) {
    Objects.requireNonNull(factory, "factory");
    // The null check runs inside the mapping function, so a factory returning null throws instead
    // of leaving the position unmapped; ConcurrentHashMap applies the function at most once per
    // absent key.
    return this.cubes.computeIfAbsent(requirePosition(position), candidate -> requireValue(factory.apply(candidate)));
  }

  @Override
  public Optional<V> remove(final CubePos position) {
    return Optional.ofNullable(this.cubes.remove(requirePosition(position)));
  }

  @Override
  public boolean contains(final CubePos position) {
    return this.cubes.containsKey(requirePosition(position));
  }

  @Override
  public int size() {
    // Under concurrent inserts or removals this count may already be stale when read.
    return this.cubes.size();
  }

  @Override
  public Map<CubePos, V> snapshot() {
    // Map.copyOf gives an unmodifiable copy, so later changes to the store do not appear in it.
    return Map.copyOf(this.cubes);
  }

  private static CubePos requirePosition(final CubePos position) {
    return Objects.requireNonNull(position, "position");
  }

  private static <V> V requireValue(final V value) {
    return Objects.requireNonNull(value, "value");
  }
}
