/*
 * Tracks, per thread, whether code is running inside band generation and, optionally, where it may
 * write through a compatibility level view. Each enter method raises a thread-local nesting depth
 * and returns a Scope that lowers it on close, so callers wrap work in try-with-resources and
 * close scopes in reverse order of entry. The compatibility variant also installs Y bounds and
 * column sets and remembers the prior ones. canCompatibilityWrite checks a position against those
 * bounds, and recordCompatibilityWrite marks the touched chunk column as changed.
 */
package dev.mc3.worldgen.band;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

public final class BandGenerationMutationGuard {
    /**
     * Count of open scopes on this thread; zero means outside generation.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Innermost active compatibility access for this thread, or null when none is open.
     */
    private static final ThreadLocal<CompatibilityAccess> COMPATIBILITY_ACCESS = new ThreadLocal<>();

    private BandGenerationMutationGuard() {
    }

    public static Scope enter() {
        DEPTH.set(DEPTH.get() + 1);
        return new Scope(
            Thread.currentThread(),
            null,
            false
        );
    }

    /**
     * Y bounds are inclusive, so minY equal to maxY allows a single layer. The caller's sets are
     * held by reference, so columns recorded here show up in the caller's changedColumns after the
     * scope closes.
     */
    public static Scope enterCompatibilityLevelAccess(
        final int minY,
        final int maxY,
        final LongSet writableColumns,
        final LongSet changedColumns
    ) {
        if (minY > maxY) {
            throw new IllegalArgumentException(
                "Compatibility minimum Y must not exceed maximum Y"
            );
        }
        // Saved so that closing this scope restores an outer compatibility access instead of
        // clearing it.
        final CompatibilityAccess previous = COMPATIBILITY_ACCESS.get();
        COMPATIBILITY_ACCESS.set(
            new CompatibilityAccess(
                minY,
                maxY,
                Objects.requireNonNull(writableColumns, "writableColumns"),
                Objects.requireNonNull(changedColumns, "changedColumns")
            )
        );
        DEPTH.set(DEPTH.get() + 1);
        return new Scope(
            Thread.currentThread(),
            previous,
            true
        );
    }

    public static boolean isInternalGeneration() {
        return DEPTH.get() > 0;
    }

    public static boolean isCompatibilityLevelAccess() {
        return COMPATIBILITY_ACCESS.get() != null;
    }

    /**
     * False when no access is active. The column key is the chunk that holds the block: x=17, z=-1
     * map to chunk 1, -1, because the section conversion shifts right by four and rounds negatives
     * down.
     */
    public static boolean canCompatibilityWrite(final BlockPos position) {
        final CompatibilityAccess access = COMPATIBILITY_ACCESS.get();
        return access != null
            && position.getY() >= access.minY()
            && position.getY() <= access.maxY()
            && access.writableColumns().contains(
                ChunkPos.pack(
                    SectionPos.blockToSectionCoord(position.getX()),
                    SectionPos.blockToSectionCoord(position.getZ())
                )
            );
    }

    /**
     * Records the column of any position, without the Y or writable-column check; a repeated
     * column adds the same key only once.
     */
    public static void recordCompatibilityWrite(final BlockPos position) {
        final CompatibilityAccess access = COMPATIBILITY_ACCESS.get();
        if (access == null) {
            throw new IllegalStateException(
                "No compatibility-level generation access is active"
            );
        }
        access.changedColumns().add(
            ChunkPos.pack(
                SectionPos.blockToSectionCoord(position.getX()),
                SectionPos.blockToSectionCoord(position.getZ())
            )
        );
    }

    /**
     * Closing twice does nothing, and only the thread that opened the scope may close it.
     */
    public static final class Scope implements AutoCloseable {
        private final Thread owner;
        private final CompatibilityAccess previousCompatibilityAccess;
        private final boolean compatibilityAccess;
        private boolean closed;

        private Scope(
            final Thread owner,
            final CompatibilityAccess previousCompatibilityAccess,
            final boolean compatibilityAccess
        ) {
            this.owner = owner;
            this.previousCompatibilityAccess = previousCompatibilityAccess;
            this.compatibilityAccess = compatibilityAccess;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // The thread-locals belong to the opening thread, so closing from another thread would
            // change the wrong thread's state.
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException(
                    "Band generation mutation scope closed from another thread"
                );
            }
            final int depth = DEPTH.get() - 1;
            if (depth < 0) {
                throw new IllegalStateException(
                    "Band generation mutation scope underflow"
                );
            }
            // At zero the entry is removed rather than storing 0; later reads still see 0 through
            // the initial value.
            if (depth == 0) {
                DEPTH.remove();
            } else {
                DEPTH.set(depth);
            }
            // Plain enter scopes leave compatibility state alone, so a plain scope nested inside a
            // compatibility one does not end it.
            if (compatibilityAccess) {
                if (previousCompatibilityAccess == null) {
                    COMPATIBILITY_ACCESS.remove();
                } else {
                    COMPATIBILITY_ACCESS.set(previousCompatibilityAccess);
                }
            }
            closed = true;
        }
    }

    /**
     * One compatibility scope's inclusive Y range and its packed chunk-column key sets.
     */
    private record CompatibilityAccess(
        int minY,
        int maxY,
        LongSet writableColumns,
        LongSet changedColumns
    ) {
    }
}
