package dev.mc3.server;

import dev.mc3.api.Cubic;
import dev.mc3.mixin.server.ChunkMapPoiManagerAccessor;
import dev.mc3.mixin.server.SectionStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;

/**
 * Bounded cleanup for the vanilla POI column maps: evaluates up to {@link #COLUMNS_PER_TICK} loaded
 * columns per tick, flushing and dropping those the chunk map no longer holds.
 */
public final class PoiColumnSweeper {
    /** Columns evaluated per tick. */
    static final int COLUMNS_PER_TICK = 16;

    /** The per-dimension storage surface, factored out so the cleanup logic is unit-testable without a level. */
    public interface Storage {
        /** Snapshot of the loaded columns; mutations may safely follow during iteration. */
        long[] loadedColumns();

        /** Whether the chunk map still holds the column; held columns are left untouched. */
        boolean columnInUse(long packedColumn);

        /** Whether the column has unflushed modifications. */
        boolean isDirty(long packedColumn);

        /** Flushes the column's pending changes. */
        void flush(long packedColumn);

        /** Forgets the column's loaded sections, returning the number of sections dropped. */
        int dropColumn(long packedColumn);
    }

    /** Rolling position of the bounded sweep, persisted between ticks. */
    static final class Cursor {
        /**
         * Starts empty so the first sweep fetches a snapshot before reading any column.
         */
        long[] snapshot = new long[0];
        int index;
    }

    /**
     * Evaluates up to {@link #COLUMNS_PER_TICK} columns, flushing and dropping those not in use. Returns the
     * sections dropped. {@code snapshot}/{@code index} persist the rolling position between ticks; when the
     * snapshot is exhausted it is re-fetched, so one call may cover two snapshots to keep the rate
     * steady after a wrap.
     */
    public static int sweep(Storage storage, Cursor cursor) {
        int swept = 0;
        int dropped = 0;
        while (swept < COLUMNS_PER_TICK) {
            // Re-fetching only on exhaustion means columns loaded mid-pass are seen on the next
            // pass, and one call can finish one snapshot and continue into the next.
            if (cursor.index >= cursor.snapshot.length) {
                cursor.snapshot = storage.loadedColumns();
                cursor.index = 0;
                // Nothing is loaded, so stop; looping here would re-fetch an empty snapshot
                // forever.
                if (cursor.snapshot.length == 0) {
                    return dropped;
                }
            }
            // The index advances before the column is checked, so a throwing storage call still
            // moves the cursor past that column.
            long packedColumn = cursor.snapshot[cursor.index++];
            // Held columns count toward the budget too, so the per-tick cost is bounded by columns
            // examined, not by columns dropped.
            swept++;
            // The snapshot may be stale; a column re-held since it was taken is skipped, not
            // dropped.
            if (storage.columnInUse(packedColumn)) {
                continue;
            }
            // Flush before dropping so unsaved changes are not lost.
            if (storage.isDirty(packedColumn)) {
                storage.flush(packedColumn);
            }
            dropped += storage.dropColumn(packedColumn);
        }
        return dropped;
    }

    private static final class Entry {
        final Storage storage;
        final Cursor cursor = new Cursor();

        Entry(Storage storage) {
            this.storage = storage;
        }
    }

    static final Map<ServerLevel, Entry> LEVELS = new WeakHashMap<>();

    /** Sweeps the level's POI storage; cubic levels only. */
    public static void tick(ServerLevel level) {
        if (!Cubic.isCubic(level)) {
            return;
        }
        // Built once per level, so the chunk map, POI manager and section Y bounds are captured on
        // the first tick.
        Entry entry = LEVELS.computeIfAbsent(level, PoiColumnSweeper::createEntry);
        sweep(entry.storage, entry.cursor);
    }

    /** Forgets the level's sweep; its entry holds the level through the chunk map, so the weak key alone never clears. */
    public static void onLevelUnload(ServerLevel level) {
        LEVELS.remove(level);
    }

    private static Entry createEntry(ServerLevel level) {
        ChunkMap chunkMap = level.getChunkSource().chunkMap;
        PoiManager poiManager = ((ChunkMapPoiManagerAccessor) chunkMap).mc3$getPoiManager();
        SectionStorageAccessor accessor = (SectionStorageAccessor) poiManager;
        int minSectionY = level.getMinSectionY();
        int maxSectionY = level.getMaxSectionY();
        return new Entry(new Storage() {
            @Override
            public long[] loadedColumns() {
                return accessor.mc3$getLoadedChunks().toLongArray();
            }

            @Override
            public boolean columnInUse(long packedColumn) {
                return chunkMap.getUpdatingChunkIfPresent(packedColumn) != null;
            }

            @Override
            public boolean isDirty(long packedColumn) {
                return accessor.mc3$getDirtyChunks().contains(packedColumn);
            }

            @Override
            public void flush(long packedColumn) {
                poiManager.flush(ChunkPos.unpack(packedColumn));
            }

            @Override
            public int dropColumn(long packedColumn) {
                Long2ObjectMap<Optional<?>> storage = accessor.mc3$getStorage();
                int removed = 0;
                int x = ChunkPos.unpack(packedColumn).x();
                int z = ChunkPos.unpack(packedColumn).z();
                // Both bounds are inclusive; for example min -4 and max 19 check 24 section keys
                // per column.
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    // Only sections actually present are counted, so a sparse column returns fewer
                    // than the full height.
                    if (storage.remove(SectionPos.asLong(x, sectionY, z)) != null) {
                        removed++;
                    }
                }
                // Removed after its sections so the column no longer appears in later snapshots.
                accessor.mc3$getLoadedChunks().remove(packedColumn);
                return removed;
            }
        });
    }
}
