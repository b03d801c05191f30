package dev.mc3.server;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import org.slf4j.Logger;

/**
 * Shedding policy for the compatibility chunk-save boundary.
 *
 * <p>When too many column stores are already in flight, a <em>proposed</em> column store is shed
 * instead of staged. A shed column stays dirty and is retried by the next autosave.
 *
 * <p>Rules enforced here rather than at the hook site:
 *
 * <ul>
 *   <li>Cubic levels only.
 *   <li>A flush save-all never sheds.
 * </ul>
 *
 * <p>Warnings are rate-limited: the first shed warns immediately, then one summary per
 * {@value #WARN_EVERY_SHEDS} sheds.
 */
public final class ChunkSaveBackpressure {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Number of in-flight column stores at which proposed stores are shed. */
    public static final int MAX_ACTIVE_COLUMN_STORES = 64;

    /** First shed warns immediately, then one summary per this many sheds. */
    static final int WARN_EVERY_SHEDS = 64;

    private ChunkSaveBackpressure() {
    }

    /**
     * Pure back-pressure decision for a <em>proposed</em> column store.
     *
     * @param cubicLevel whether this is a cubic dimension; shedding is scoped here only
     * @param flushSaveAllInProgress whether a flush save-all is active; flush never sheds
     * @param activeWrites column stores currently in flight
     * @return whether the save must be shed
     */
    public static boolean shouldShed(boolean cubicLevel, boolean flushSaveAllInProgress, int activeWrites) {
        return cubicLevel && !flushSaveAllInProgress && activeWrites >= MAX_ACTIVE_COLUMN_STORES;
    }

    /** Opens a meter backed by SLF4J warnings. */
    public static Meter meter() {
        return new Meter(LOGGER::warn);
    }

    static Meter forTesting(ShedSink sink) {
        return new Meter(sink);
    }

    interface ShedSink {
        void warn(String message);
    }

    /** Shed accounting for one save manager. */
    public static final class Meter {

        private final ShedSink sink;
        private long shed;

        private Meter(ShedSink sink) {
            this.sink = sink;
        }

        /**
         * Consults the policy for one proposed store and counts a shed, warning on the first shed
         * and then once per {@value ChunkSaveBackpressure#WARN_EVERY_SHEDS}.
         *
         * @return whether the save must be skipped
         */
        public boolean onProposedStore(boolean cubicLevel, boolean flushSaveAllInProgress, int activeWrites) {
            if (!ChunkSaveBackpressure.shouldShed(cubicLevel, flushSaveAllInProgress, activeWrites)) {
                return false;
            }
            shed += 1L;
            if (shed == 1L || shed % WARN_EVERY_SHEDS == 0L) {
                sink.warn(String.format(Locale.ROOT,
                        "Chunk save backpressure shed column store #%d (%d stores in flight, cap %d); "
                                + "shed columns stay dirty and are retried by the next autosave, "
                                + "shutdown flush saves are never shed",
                        shed, activeWrites, MAX_ACTIVE_COLUMN_STORES));
            }
            return true;
        }

        /** Total sheds since construction. */
        public long shedTotal() {
            return shed;
        }
    }

    /** Per-level count of column stores shed by {@link ChunkSaveBackpressure}. */
    public interface Stats {

        /** Total column-store attempts shed on this level. */
        long mc3$shedColumnStores();
    }
}
