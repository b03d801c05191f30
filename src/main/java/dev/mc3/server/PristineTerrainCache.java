package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Shared, future-deduplicated pristine terrain sections, kept in an access-ordered map that evicts the
 * least recently used entry beyond {@code maxEntries}.
 */
final class PristineTerrainCache {
    /**
     * Default cap of 2^18 entries.
     */
    static final int DEFAULT_MAX_ENTRIES = 262_144;

    private final int maxEntries;
    private final Map<CubePos, CompletableFuture<LevelChunkSection>> sections;
    private int computedCount;

    PristineTerrainCache(int maxEntries) {
        if (maxEntries < 1) {
            throw new IllegalArgumentException("maxEntries must be positive");
        }
        this.maxEntries = maxEntries;
        // Access order makes every get or computeIfAbsent refresh recency; compound steps below
        // lock this same map object.
        this.sections = Collections.synchronizedMap(new LinkedHashMap<CubePos, CompletableFuture<LevelChunkSection>>(1024,
                0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<CubePos, CompletableFuture<LevelChunkSection>> eldest) {
                // At most one eldest entry goes per insert, so the size never exceeds maxEntries
                // by more than the entry just added.
                return size() > PristineTerrainCache.this.maxEntries;
            }
        });
    }

    /**
     * Returns the section for the key, starting its computation only when no entry exists and sharing it
     * with concurrent callers; a failed computation is evicted before the failure is rethrown.
     */
    LevelChunkSection section(CubePos key, Supplier<CompletableFuture<LevelChunkSection>> starter) {
        Objects.requireNonNull(starter, "starter");
        CompletableFuture<LevelChunkSection> future;
        synchronized (sections) {
            // The starter runs while the lock is held, so it should only start work, never wait on
            // it, or every other key stalls.
            future = sections.computeIfAbsent(key, ignored -> {
                computedCount++;
                return Objects.requireNonNull(starter.get(), "starter returned null");
            });
        }
        try {
            // Joined outside the lock so a slow computation blocks only callers of the same key.
            return future.join();
        } catch (CompletionException | CancellationException failure) {
            // Two-argument remove drops the entry only if it still maps to this future, keeping
            // any newer retry entry.
            sections.remove(key, future);
            throw failure;
        }
    }

    /**
     * Starts one batched read for {@code batchKeys} if {@code key} is absent and caches a derived
     * future for every key of the batch; otherwise joins the existing entry for {@code key}.
     */
    LevelChunkSection sectionBatch(CubePos key, CubePos[] batchKeys,
            Supplier<CompletableFuture<List<LevelChunkSection>>> batchStarter) {
        Objects.requireNonNull(batchKeys, "batchKeys");
        Objects.requireNonNull(batchStarter, "batchStarter");
        List<CompletableFuture<LevelChunkSection>> inserted = null;
        CompletableFuture<LevelChunkSection> future;
        synchronized (sections) {
            future = sections.get(key);
            if (future == null) {
                CompletableFuture<List<LevelChunkSection>> batch =
                        Objects.requireNonNull(batchStarter.get(), "batchStarter returned null");
                inserted = new ArrayList<>(batchKeys.length);
                for (int index = 0; index < batchKeys.length; index++) {
                    int row = index;
                    // The batch result must list sections in the same order as batchKeys; a failed
                    // batch fails every derived future.
                    CompletableFuture<LevelChunkSection> derived = batch.thenApply(batchSections -> batchSections.get(row));
                    // Overwrites any existing entry for the other batch keys, and an insert may
                    // evict an earlier key of the same batch.
                    sections.put(batchKeys[index], derived);
                    inserted.add(derived);
                    // Counts every batch key, so a batch of 8 adds 8.
                    computedCount++;
                    if (batchKeys[index].equals(key)) {
                        future = derived;
                    }
                }
                Objects.requireNonNull(future, "batchKeys must contain key");
            }
        }
        try {
            return future.join();
        } catch (CompletionException | CancellationException failure) {
            // Only entries this call inserted are removed, each by identity; a caller that joined
            // an existing entry removes just that one.
            if (inserted != null) {
                for (int index = 0; index < batchKeys.length; index++) {
                    sections.remove(batchKeys[index], inserted.get(index));
                }
            } else {
                sections.remove(key, future);
            }
            throw failure;
        }
    }

    /** Number of computations started for missing keys. */
    int computedCount() {
        synchronized (sections) {
            return computedCount;
        }
    }

    int size() {
        return sections.size();
    }
}
