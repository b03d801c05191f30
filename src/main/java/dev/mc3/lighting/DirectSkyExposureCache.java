/*
 * Caches, for each x/z column of one chunk, the Y runs of opaque blocks, so lookups can find the
 * nearest opaque block at, above or below a height within 256 blocks. Heights are grouped into
 * segments of 32 sections (512 blocks). Each segment holds 256 columns, created lazily, and each
 * column's sorted run list is built on first query by scanning the chunk's sections. A query
 * searches the current segment and, if still within reach, one neighbouring segment. Invalidation
 * clears cached runs and, when the level is an UpdateListener, reports the section range whose
 * results may have changed; for single-column edits it narrows that range by diffing the old and
 * new runs.
 */
package dev.mc3.lighting;

import dev.mc3.profile.Mc3Profiling;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class DirectSkyExposureCache {
    /**
     * One entry per column of the 16x16 chunk, addressed through index().
     */
    private static final int COLUMN_COUNT = 16 * 16;
    /**
     * A segment spans 32 sections, 512 blocks. Queries reach at most 256 blocks, so a search never
     * needs more than the adjacent segment.
     */
    private static final int SEGMENT_SECTION_COUNT = 32;
    private static final int SEGMENT_BLOCK_COUNT = SEGMENT_SECTION_COUNT * 16;
    /**
     * 16 sections is 256 blocks, the same reach as the distance cap, so a broad notification
     * covers every lower section whose lookups could see the changed one.
     */
    private static final int FULL_RECOVERY_SECTION_DISTANCE = 16;
    /**
     * Shared result for segments outside the chunk's height and for segments with no sections in
     * range.
     */
    private static final int[] EMPTY_INTERVALS = new int[0];

    private final LevelChunk chunk;
    private final int minSegment;
    /**
     * Indexed by segment - minSegment. Inner arrays and columns are installed with compareAndSet,
     * so concurrent queries can fill them without a lock.
     */
    private final AtomicReferenceArray<AtomicReferenceArray<Column>> segments;

    public DirectSkyExposureCache(LevelChunk chunk) {
        this.chunk = chunk;
        // Example: sections -4..19 give segments -1 and 0, because floorDiv rounds down, so the
        // array has 2 slots.
        this.minSegment = segmentForSectionY(chunk.getMinSectionY());
        int maxSegment = segmentForSectionY(chunk.getMaxSectionY());
        this.segments = new AtomicReferenceArray<>(maxSegment - minSegment + 1);
    }

    /**
     * Returns the Y of the nearest opaque block at or above blockY and at most 256 blocks up, or
     * Integer.MAX_VALUE if there is none.
     */
    public int nearestOpaqueAtOrAbove(int localX, int blockY, int localZ) {
        long started = Mc3Profiling.begin();
        int result = findNearestOpaqueAtOrAbove(localX, blockY, localZ);
        Mc3Profiling.record(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_QUERY, started, 1, null);
        return result;
    }

    private int findNearestOpaqueAtOrAbove(int localX, int blockY, int localZ) {
        int segment = segmentForBlockY(blockY);
        int current = nearestOpaqueAtOrAbove(intervals(segment, localX, localZ), blockY);
        if (current != Integer.MAX_VALUE) {
            return withinAboveDistance(blockY, current);
        }
        // Example: blockY 500 in segment 0 is 12 blocks below segment 1 at 512, so segment 1 is
        // searched from 512. For blockY 200 the gap is 312, so the search stops.
        int nextSegmentMinY = segmentMinBlockY(segment + 1);
        if (nextSegmentMinY - blockY > 256) {
            return Integer.MAX_VALUE;
        }
        int next = nearestOpaqueAtOrAbove(intervals(segment + 1, localX, localZ), nextSegmentMinY);
        return withinAboveDistance(blockY, next);
    }

    /**
     * Picks the first run ending at or above blockY: it returns blockY if blockY lies inside that
     * run, else the run's start. Example: runs [10,20, 40,50] give 15 for 15, 40 for 30 and
     * MAX_VALUE for 60.
     */
    static int nearestOpaqueAtOrAbove(int[] intervals, int blockY) {
        int interval = firstIntervalEndingAtOrAbove(intervals, blockY);
        if (interval == intervals.length) return Integer.MAX_VALUE;
        int start = intervals[interval];
        int end = intervals[interval + 1];
        return blockY >= start && blockY <= end ? blockY : start;
    }

    public int nearestOpaqueAtOrBelow(int localX, int blockY, int localZ) {
        long started = Mc3Profiling.begin();
        int result = findNearestOpaqueAtOrBelow(localX, blockY, localZ);
        Mc3Profiling.record(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_QUERY, started, 1, null);
        return result;
    }

    private int findNearestOpaqueAtOrBelow(int localX, int blockY, int localZ) {
        int segment = segmentForBlockY(blockY);
        int current = nearestOpaqueAtOrBelow(intervals(segment, localX, localZ), blockY);
        if (current != Integer.MIN_VALUE) {
            return withinBelowDistance(blockY, current);
        }
        // The top block of the segment below, where the fallback search begins.
        int previousSegmentMaxY = segmentMinBlockY(segment) - 1;
        if (blockY - previousSegmentMaxY > 256) {
            return Integer.MIN_VALUE;
        }
        int previous = nearestOpaqueAtOrBelow(intervals(segment - 1, localX, localZ), previousSegmentMaxY);
        return withinBelowDistance(blockY, previous);
    }

    /**
     * The binary search counts the runs starting at or below blockY. The last of them either
     * contains blockY, giving blockY, or lies wholly below it, giving its end. Example: runs
     * [10,20, 40,50] give 20 for 30, 45 for 45 and MIN_VALUE for 5.
     */
    static int nearestOpaqueAtOrBelow(int[] intervals, int blockY) {
        int low = 0;
        int high = intervals.length / 2;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (intervals[middle * 2] <= blockY) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }

        // low is 0 when no run starts at or below blockY, making the offset -2.
        int interval = (low - 1) * 2;
        if (interval < 0) return Integer.MIN_VALUE;
        return Math.min(blockY, intervals[interval + 1]);
    }

    /**
     * sectionY only selects the segment; only that segment's cached column for x/z is cleared.
     */
    public void invalidateColumn(int localX, int localZ, int sectionY) {
        long started = Mc3Profiling.begin();
        int segment = segmentForSectionY(sectionY);
        Column column = columnIfPresent(segment, index(localX, localZ));
        // The snapshot is taken before clearing so the rebuild can be diffed. It is null when the
        // column was never built or is already cleared.
        int[] before = column == null ? null : column.cachedIntervals();
        if (column != null) column.invalidate();
        notifyColumnChanged(before, segment, localX, localZ, sectionY);
        Mc3Profiling.record(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_INVALIDATE, started, 1, chunk.getPos());
    }

    /**
     * Runs are cached per segment, so every column of the segment holding sectionY is cleared, not
     * just that section. With no earlier state to diff, the broad range is always reported.
     */
    public void invalidateSection(int sectionY) {
        long started = Mc3Profiling.begin();
        int segment = segmentForSectionY(sectionY);
        AtomicReferenceArray<Column> columns = segmentIfPresent(segment);
        // No column of this segment was ever created, so there is nothing to clear, but listeners
        // are still told.
        if (columns == null) {
            notifyChanged(sectionY);
            Mc3Profiling.record(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_INVALIDATE, started, COLUMN_COUNT, chunk.getPos());
            return;
        }
        for (int column = 0; column < COLUMN_COUNT; column++) {
            Column cached = columns.get(column);
            if (cached != null) cached.invalidate();
        }
        notifyChanged(sectionY);
        Mc3Profiling.record(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_INVALIDATE, started, COLUMN_COUNT, chunk.getPos());
    }

    public static void rebindIfPresent(LevelChunk chunk, LevelChunkSection section, int sectionY) {
        // Chunks that do not implement Holder are ignored.
        if (chunk instanceof Holder holder) holder.mc3$rebindDirectSkySection(section, sectionY);
    }

    public void rebindSection(LevelChunkSection section, int sectionY) {
        // The new section is registered before clearing, so later edits to it can reach this
        // cache; the clear drops runs built from the old section.
        trackSection(section, sectionY);
        invalidateSection(sectionY);
    }

    // Returns sorted inclusive [start, end] pairs of opaque block runs, building them lazily.
    private int[] intervals(int segment, int localX, int localZ) {
        int segmentIndex = segment - minSegment;
        // Segments outside the chunk's height have no slot and read as having no opaque blocks.
        if (segmentIndex < 0 || segmentIndex >= segments.length()) return EMPTY_INTERVALS;

        AtomicReferenceArray<Column> columns = segments.get(segmentIndex);
        if (columns == null) {
            AtomicReferenceArray<Column> created = new AtomicReferenceArray<>(COLUMN_COUNT);
            // If another thread installed an array first, the CAS fails and that array is used, so
            // each slot ends up with a single instance.
            columns = segments.compareAndSet(segmentIndex, null, created) ? created : segments.get(segmentIndex);
        }

        int columnIndex = index(localX, localZ);
        Column column = columns.get(columnIndex);
        if (column == null) {
            Column created = new Column();
            column = columns.compareAndSet(columnIndex, null, created) ? created : columns.get(columnIndex);
        }
        return column.getOrBuild(this, segment, localX, localZ);
    }

    private AtomicReferenceArray<Column> segmentIfPresent(int segment) {
        int segmentIndex = segment - minSegment;
        return segmentIndex < 0 || segmentIndex >= segments.length() ? null : segments.get(segmentIndex);
    }

    private Column columnIfPresent(int segment, int column) {
        AtomicReferenceArray<Column> columns = segmentIfPresent(segment);
        return columns == null ? null : columns.get(column);
    }

    private void trackSection(LevelChunkSection section, int sectionY) {
        // Shared-empty sections are never registered.
        if (section instanceof SharedEmptySection sharedEmpty && sharedEmpty.mc3$isSharedEmpty()) return;
        if (section instanceof SectionTracker tracker) tracker.mc3$trackDirectSkyCache(this, sectionY);
    }

    private void notifyChanged(int sectionY) {
        if (chunk.getLevel() instanceof UpdateListener listener) {
            // Example: in a chunk starting at section -4, sectionY 10 reports sections -4..10 and
            // sectionY 30 reports 14..30.
            int minSectionY = Math.max(chunk.getMinSectionY(), sectionY - FULL_RECOVERY_SECTION_DISTANCE);
            int maxSectionY = Math.min(chunk.getMaxSectionY(), sectionY);
            listener.mc3$directSkyChanged(chunk.getPos(), minSectionY, maxSectionY);
        }
    }

    private void notifyColumnChanged(int[] before, int segment, int localX, int localZ, int sectionY) {
        if (!(chunk.getLevel() instanceof UpdateListener listener)) return;

        // Without earlier runs there is nothing to diff against, so the broad range is reported.
        if (before == null) {
            notifyChanged(sectionY);
            return;
        }

        // The column was just cleared, so this rebuilds it from the current sections.
        int[] after = intervals(segment, localX, localZ);
        int[] changed = opacityDifferenceBounds(before, after);
        if (changed == null) return;

        // An opaque block below the change shields everything under it from the update.
        int shield = nearestOpaqueAtOrBelow(after, changed[0] - 1);
        // Example: changed [100,103] with an opaque run ending at 80 gives max(-156, 81) = 81, so
        // sections 5..6 are reported. With no opaque block below the change in the rebuilt runs,
        // the floor is -156.
        int minAffectedY = Math.max(changed[0] - 256,
                shield == Integer.MIN_VALUE ? changed[0] - 256 : shield + 1);
        // >> 4 floors negative heights too, so Y -1 maps to section -1.
        int minSectionY = Math.max(chunk.getMinSectionY(), minAffectedY >> 4);
        int maxSectionY = Math.min(chunk.getMaxSectionY(), changed[1] >> 4);
        // The range can be empty after clamping to the chunk's sections.
        if (minSectionY > maxSectionY) return;

        listener.mc3$directSkyChanged(chunk.getPos(), minSectionY, maxSectionY);
    }

    // Returns the inclusive [min, max] block range where the two run lists differ, or null if equal.
    static int[] opacityDifferenceBounds(int[] before, int[] after) {
        // Example: before [10,20] and after [10,15] share 10..15, then before's leftover 16..20
        // has no match, giving [16,20].
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int i = 0;
        int j = 0;
        int beforeStart = 0;
        int afterStart = 0;
        boolean beforeOpen = false;
        boolean afterOpen = false;

        // Walks both sorted, disjoint run lists together. beforeStart and afterStart hold the
        // unconsumed bottom of each current run and move up as parts are compared.
        while (true) {
            if (!beforeOpen && i < before.length) {
                beforeStart = before[i];
                beforeOpen = true;
            }
            if (!afterOpen && j < after.length) {
                afterStart = after[j];
                afterOpen = true;
            }
            if (!beforeOpen && !afterOpen) break;

            if (beforeOpen && afterOpen) {
                // The part of the before run below the after run's start is opaque only before, so
                // it counts as changed. The run is consumed if it ends there; otherwise its start
                // moves up to meet the after run.
                if (beforeStart < afterStart) {
                    int end = Math.min(before[i + 1], afterStart - 1);
                    min = Math.min(min, beforeStart);
                    max = Math.max(max, end);
                    if (end == before[i + 1]) {
                        beforeOpen = false;
                        i += 2;
                    } else {
                        beforeStart = end + 1;
                    }
                } else if (afterStart < beforeStart) {
                    int end = Math.min(after[j + 1], beforeStart - 1);
                    min = Math.min(min, afterStart);
                    max = Math.max(max, end);
                    if (end == after[j + 1]) {
                        afterOpen = false;
                        j += 2;
                    } else {
                        afterStart = end + 1;
                    }
                } else {
                    // With equal starts, blocks up to the lower end are opaque in both lists and
                    // are not recorded. Each run that ends there is consumed and the longer one is
                    // trimmed.
                    int end = Math.min(before[i + 1], after[j + 1]);
                    if (end == before[i + 1]) {
                        beforeOpen = false;
                        i += 2;
                    } else {
                        beforeStart = end + 1;
                    }
                    if (end == after[j + 1]) {
                        afterOpen = false;
                        j += 2;
                    } else {
                        afterStart = end + 1;
                    }
                }
            } else if (beforeOpen) {
                min = Math.min(min, beforeStart);
                max = Math.max(max, before[i + 1]);
                beforeOpen = false;
                i += 2;
            } else {
                min = Math.min(min, afterStart);
                max = Math.max(max, after[j + 1]);
                afterOpen = false;
                j += 2;
            }
        }

        return min == Integer.MAX_VALUE ? null : new int[] { min, max };
    }

    /**
     * Scans the column across the segment's sections, clamped to the chunk's section range, and
     * feeds each block's opacity into a RunBuilder in rising Y.
     */
    private int[] buildIntervals(int segment, int localX, int localZ) {
        long started = Mc3Profiling.begin();
        RunBuilder intervals = new RunBuilder();
        int segmentMinSectionY = segment * SEGMENT_SECTION_COUNT;
        int minSectionY = Math.max(chunk.getMinSectionY(), segmentMinSectionY);
        int maxSectionY = Math.min(chunk.getMaxSectionY(), segmentMinSectionY + SEGMENT_SECTION_COUNT - 1);
        if (minSectionY > maxSectionY) {
            Mc3Profiling.record(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_BUILD, started, 0, chunk.getPos());
            return EMPTY_INTERVALS;
        }

        for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
            // Each scanned section is registered so edits to it can reach this cache.
            trackSection(section, sectionY);
            int sectionMinY = sectionY << 4;
            // Sections that are all air, or that maybeHas rules out for opaque states, are skipped
            // without reading blocks.
            if (!section.hasOnlyAir() && section.maybeHas(DirectSkyExposure::isOpaque)) {
                for (int localY = 0; localY < 16; localY++) {
                    int blockY = sectionMinY + localY;
                    intervals.accept(blockY, DirectSkyExposure.isOpaque(section.getBlockState(localX, localY, localZ)));
                }
            } else {
                // Ends a run that reached the top of the section below, so no run crosses a
                // skipped section.
                intervals.closeAt(sectionMinY - 1);
            }
        }

        int segmentMaxY = segmentMinBlockY(segment + 1) - 1;
        // A run still open ends at the segment's last block, or at the chunk's top if that is
        // lower.
        int[] result = intervals.finish(Math.min(chunk.getMaxY(), segmentMaxY));
        Mc3Profiling.record(Mc3Profiling.Metric.LIGHT_DIRECT_SKY_BUILD, started, maxSectionY - minSectionY + 1, chunk.getPos());
        return result;
    }

    /**
     * Example: firstBlockY 64 with [true, true, false, true] gives [64, 65, 67, 67].
     */
    static int[] compressOpaqueRuns(int firstBlockY, boolean[] opaque) {
        RunBuilder intervals = new RunBuilder();
        for (int index = 0; index < opaque.length; index++) {
            intervals.accept(firstBlockY + index, opaque[index]);
        }
        return intervals.finish(firstBlockY + opaque.length - 1);
    }

    /**
     * Binary search on run ends, which rise because runs are sorted and disjoint. It returns the
     * even offset of the first run ending at or above blockY, or intervals.length if there is
     * none.
     */
    private static int firstIntervalEndingAtOrAbove(int[] intervals, int blockY) {
        int low = 0;
        int high = intervals.length / 2;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (intervals[middle * 2 + 1] < blockY) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low * 2;
    }

    /**
     * Example: for blockY 100, 356 is kept and 357 becomes MAX_VALUE.
     */
    static int withinAboveDistance(int blockY, int opaqueY) {
        return opaqueY != Integer.MAX_VALUE && opaqueY >= blockY && opaqueY - blockY <= 256
                ? opaqueY
                : Integer.MAX_VALUE;
    }

    static int withinBelowDistance(int blockY, int opaqueY) {
        return opaqueY != Integer.MIN_VALUE && opaqueY <= blockY && blockY - opaqueY <= 256
                ? opaqueY
                : Integer.MIN_VALUE;
    }

    /**
     * x takes the low four bits and z the next four, so x 3, z 2 gives 35. The mask makes x 19
     * address the same column as 3.
     */
    private static int index(int localX, int localZ) {
        return (localX & 15) | ((localZ & 15) << 4);
    }

    /**
     * Y -1 is in segment -1, 511 in segment 0 and 512 in segment 1.
     */
    private static int segmentForBlockY(int blockY) {
        return Math.floorDiv(blockY, SEGMENT_BLOCK_COUNT);
    }

    private static int segmentForSectionY(int sectionY) {
        return Math.floorDiv(sectionY, SEGMENT_SECTION_COUNT);
    }

    private static int segmentMinBlockY(int segment) {
        return segment * SEGMENT_BLOCK_COUNT;
    }

    private static final class Column {
        /**
         * Null means not built or cleared. It is volatile so readers on the lock-free path see an
         * array stored under the lock.
         */
        private volatile int[] intervals;

        private int[] cachedIntervals() {
            return intervals;
        }

        /**
         * Double-checked build: the fast path reads without locking, and a builder rechecks under
         * the lock so only one thread builds at a time.
         */
        private int[] getOrBuild(DirectSkyExposureCache cache, int segment, int localX, int localZ) {
            int[] result = intervals;
            if (result == null) {
                synchronized (this) {
                    result = intervals;
                    if (result == null) {
                        result = cache.buildIntervals(segment, localX, localZ);
                        intervals = result;
                    }
                }
            }
            return result;
        }

        /**
         * Shares the lock with getOrBuild, so it waits for a running build to store its result and
         * then clears it, instead of that result overwriting the clear.
         */
        private synchronized void invalidate() {
            intervals = null;
        }
    }

    /**
     * Turns rising (Y, opaque) inputs into flat [start, end] pairs. A runStart of MIN_VALUE means
     * no run is open.
     */
    private static final class RunBuilder {
        private final IntArrayList intervals = new IntArrayList();
        private int runStart = Integer.MIN_VALUE;

        /**
         * Consecutive opaque blocks extend the open run; a non-opaque block closes it one below
         * itself.
         */
        private void accept(int blockY, boolean opaque) {
            if (opaque) {
                if (runStart == Integer.MIN_VALUE) runStart = blockY;
            } else {
                closeAt(blockY - 1);
            }
        }

        /**
         * Does nothing when no run is open, so repeated closes add no pairs.
         */
        private void closeAt(int runEnd) {
            if (runStart != Integer.MIN_VALUE) {
                intervals.add(runStart);
                intervals.add(runEnd);
                runStart = Integer.MIN_VALUE;
            }
        }

        private int[] finish(int finalBlockY) {
            closeAt(finalBlockY);
            return intervals.toIntArray();
        }
    }

    /**
     * Lets rebindIfPresent pass section replacements to a chunk's cache.
     */
    public interface Holder {
        DirectSkyExposureCache mc3$directSkyExposureCache();

        void mc3$rebindDirectSkySection(LevelChunkSection section, int sectionY);
    }

    /**
     * Lets trackSection skip sections that report themselves as shared empty.
     */
    public interface SharedEmptySection {
        boolean mc3$isSharedEmpty();
    }

    /**
     * Sections implementing this are given this cache and their section Y when scanned or rebound.
     */
    public interface SectionTracker {
        void mc3$trackDirectSkyCache(DirectSkyExposureCache cache, int sectionY);
    }

    /**
     * Levels implementing this receive the chunk and section range whose direct-sky results may
     * have changed.
     */
    public interface UpdateListener {
        void mc3$directSkyChanged(ChunkPos chunkPos, int minSectionY, int maxSectionY);
    }
}
