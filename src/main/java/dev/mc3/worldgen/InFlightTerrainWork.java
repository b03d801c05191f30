package dev.mc3.worldgen;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/** Shares one terrain computation per key while it is in progress. */
final class InFlightTerrainWork<K, V> {
  private final ConcurrentMap<K, CompletableFuture<V>> work = new ConcurrentHashMap<>();

  CompletableFuture<V> share(K key, Supplier<CompletableFuture<V>> starter) {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(starter, "starter");
    CompletableFuture<V> shared = work.computeIfAbsent(key, ignored ->
        Objects.requireNonNull(starter.get(), "starter returned null"));
    // Drop the entry once the work completes, unless another future has replaced it.
    shared.whenComplete((result, failure) -> work.remove(key, shared));
    return shared;
  }

  int size() {
    return work.size();
  }
}
