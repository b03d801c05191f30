/*
 * Lets client chunk shells share one empty LevelChunkSection across all section slots, and swaps
 * in a separate section when a slot must hold data. Construction runs per thread in order: begin,
 * fill at most once, finish to record the shared section on the chunk, then end to clear the
 * thread-local state. Later, mirrored sections replace slots, forgotten slots return to the shared
 * empty section or a new one, and a non-air block write detaches the shared section from its slot.
 * Each replacement rebinds the sky exposure cache entry for that section.
 */
package dev.mc3.client;

import dev.mc3.lighting.DirectSkyExposureCache;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/** Applies sparse-client shell replacement rules. */
public final class SparseClientSections {
    /**
     * Thread-local, so constructions on different threads never see each other's shared section.
     */
    private static final ThreadLocal<Construction> CONSTRUCTION = new ThreadLocal<>();

    private SparseClientSections() {
    }

    /** Starts a shell construction in which all initial sections may share one empty section. */
    public static void beginShellConstruction() {
        if (CONSTRUCTION.get() != null) {
            throw new IllegalStateException("Nested sparse client shell construction");
        }
        CONSTRUCTION.set(new Construction());
    }

    public static boolean fillConstructionSections(
            final PalettedContainerFactory factory, final LevelChunkSection[] sections) {
        final var construction = CONSTRUCTION.get();
        // False outside a construction, or when this construction has already been filled, so only
        // one shared section is ever made per construction.
        if (construction == null || construction.sharedEmpty != null) {
            return false;
        }
        final var shared = new LevelChunkSection(factory);
        ((MutableSharedEmptySection) shared).mc3$markSharedEmpty();
        // Every slot holds the very same instance, which lets later code find shared slots by
        // identity comparison.
        Arrays.fill(sections, shared);
        construction.sharedEmpty = shared;
        return true;
    }

    public static void finishShellConstruction(final LevelChunk chunk) {
        final var construction = CONSTRUCTION.get();
        // Nothing is recorded on the chunk if fill never ran during this construction.
        if (construction != null && construction.sharedEmpty != null) {
            ((Holder) chunk).mc3$setSharedEmptySection(construction.sharedEmpty);
        }
    }

    public static void endShellConstruction() {
        // remove() leaves the thread-local empty again, so beginShellConstruction can run on this
        // thread without tripping the nesting check.
        CONSTRUCTION.remove();
    }

    /** Installs a mirrored section and rebinds its sky exposure cache. */
    public static LevelChunkSection replaceForMirror(
            final LevelChunk chunk, final int sectionIndex, final LevelChunkSection section) {
        chunk.getSections()[sectionIndex] = section;
        DirectSkyExposureCache.rebindIfPresent(chunk, section, chunk.getSectionYFromSectionIndex(sectionIndex));
        return section;
    }

    /**
     * Resets a forgotten section to the chunk's shared empty section, or to a fresh empty one.
     */
    public static LevelChunkSection emptyForForget(
            final LevelChunk chunk, final int sectionIndex, final int sectionY) {
        final var shared = ((Holder) chunk).mc3$getSharedEmptySection();
        // A chunk built outside a shell construction has no shared section, so it gets a fresh
        // empty one instead.
        final LevelChunkSection empty = shared != null
                ? shared
                : new LevelChunkSection(chunk.getLevel().palettedContainerFactory());
        chunk.getSections()[sectionIndex] = empty;
        DirectSkyExposureCache.rebindIfPresent(chunk, empty, sectionY);
        return empty;
    }

    /**
     * Detaches a shared empty section before a non-air write. Air writes leave the shared
     * section in place.
     */
    public static void ensureWritableForBlockUpdate(final LevelChunk chunk, final BlockPos pos,
            final BlockState state) {
        // Writing air into an empty section changes nothing, so the shared instance can stay in
        // the slot.
        if (state.isAir()) {
            return;
        }
        final var shared = ((Holder) chunk).mc3$getSharedEmptySection();
        if (shared == null) {
            return;
        }
        final int sectionIndex = chunk.getSectionIndex(pos.getY());
        // Skips a Y outside the chunk's section range and any slot that already owns its own
        // section; the check is by identity with the shared instance.
        if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length
                || chunk.getSections()[sectionIndex] != shared) {
            return;
        }
        // Only this slot is detached; every other slot keeps sharing the empty section.
        final var writable = new LevelChunkSection(chunk.getLevel().palettedContainerFactory());
        chunk.getSections()[sectionIndex] = writable;
        // blockToSectionCoord shifts right by 4, so Y -17 gives section -2 and Y 31 gives 1.
        DirectSkyExposureCache.rebindIfPresent(chunk, writable, SectionPos.blockToSectionCoord(pos.getY()));
    }

    /**
     * Stores the chunk's shared empty section; the casts in this class assume LevelChunk
     * implements it.
     */
    public interface Holder {
        LevelChunkSection mc3$getSharedEmptySection();

        void mc3$setSharedEmptySection(LevelChunkSection section);
    }

    public interface MutableSharedEmptySection extends DirectSkyExposureCache.SharedEmptySection {
        void mc3$markSharedEmpty();
    }

    /**
     * sharedEmpty stays null until fillConstructionSections runs during this construction.
     */
    private static final class Construction {
        private LevelChunkSection sharedEmpty;
    }
}
