package dev.mc3.server;

import dev.mc3.lighting.DirectSkyExposureCache;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Pointer-equal canonical {@link LevelChunkSection}s for empty (all-air) tall-level sections.
 *
 * <p>An all-air section is determined entirely by its uniform biome, so every such section can be
 * replaced by one shared canonical section per biome instead of one allocation per section.
 *
 * <p><b>Canonical = immutable.</b> A canonical section is shared by every column section carrying
 * its biome, so each canonical instance is marked through
 * {@link Metadata#mc3$isCanonicalShared()}. Writers call {@link #detachIfShared} to obtain a private
 * copy for their column before mutating.
 *
 * <p><b>Scope.</b> Canonicalisation only applies to columns with more than
 * {@link #MIN_SECTIONS_FOR_CANONICAL} sections. Windowed placeholders, whose content lives in the
 * cube store, are never canonicalised; {@link #failIfWindowed} is the missed-cube-routing guard.
 *
 * <h2>Thread safety</h2>
 * The canonical cache is a single {@link ConcurrentHashMap}. {@link #canonicalise} and
 * {@link #detachIfShared} additionally hold the column chunk monitor while they swap slots.
 */
public final class CanonicalChunkSections {

    /** Columns with more sections than this are canonicalised. */
    private static final int MIN_SECTIONS_FOR_CANONICAL = 512;

    /** The all-air canonical instance for each biome entry. Insert-once; concurrent-safe. */
    private static final Map<Holder<Biome>, LevelChunkSection> CANONICAL_BY_BIOME = new ConcurrentHashMap<>();

    private CanonicalChunkSections() {
    }

    /**
     * The section's canonical/windowed metadata, or a no-metadata stand-in when the section does not
     * carry the marker interface.
     */
    private static Metadata metadata(LevelChunkSection section) {
        return section instanceof Metadata metadata ? metadata : UnmarkedMetadata.INSTANCE;
    }

    /** Canonical/windowed section metadata attached to {@link LevelChunkSection}. */
    public interface Metadata {

        boolean mc3$isCanonicalShared();

        void mc3$markCanonicalShared();

        int mc3$getCanonicalAcquireCount();

        boolean mc3$isWindowedPlaceholder();

        void mc3$markWindowedPlaceholder();
    }

    private enum UnmarkedMetadata implements Metadata {
        INSTANCE;

        @Override
        public boolean mc3$isCanonicalShared() {
            return false;
        }

        @Override
        public void mc3$markCanonicalShared() {
            throw new IllegalStateException("Canonical-section marker mixin is not applied to LevelChunkSection");
        }

        @Override
        public int mc3$getCanonicalAcquireCount() {
            return 0;
        }

        @Override
        public boolean mc3$isWindowedPlaceholder() {
            return false;
        }

        @Override
        public void mc3$markWindowedPlaceholder() {
            throw new IllegalStateException("Canonical-section marker mixin is not applied to LevelChunkSection");
        }
    }

    /** True only for the shared canonical instances. */
    public static boolean isCanonicalShared(LevelChunkSection section) {
        return metadata(section).mc3$isCanonicalShared();
    }

    /** True for compatibility placeholders whose real content lives in the cube store. */
    public static boolean isWindowedPlaceholder(LevelChunkSection section) {
        return metadata(section).mc3$isWindowedPlaceholder();
    }

    /**
     * True when per-section locks must be skipped: canonical sections and windowed placeholders.
     */
    public static boolean skipsThreadingLock(LevelChunkSection section) {
        Metadata metadata = metadata(section);
        return metadata.mc3$isCanonicalShared() || metadata.mc3$isWindowedPlaceholder();
    }

    /** Marks a section as a windowed placeholder. */
    static void markWindowedPlaceholder(LevelChunkSection section) {
        metadata(section).mc3$markWindowedPlaceholder();
    }

    /** Outstanding canonical-acquire count of a section. */
    static int canonicalAcquireCount(LevelChunkSection section) {
        return metadata(section).mc3$getCanonicalAcquireCount();
    }

    /**
     * The missed-cube-routing guard. Any code path that lets a windowed placeholder's empty
     * content masquerade as the column's real section is a defect; this turns that silent
     * corruption into a name.
     */
    public static void failIfWindowed(LevelChunkSection section, String method) {
        if (metadata(section).mc3$isWindowedPlaceholder()) {
            throw new IllegalStateException("Windowed placeholder section content lives in the cube store; direct "
                    + method + " is a missed cube-routing path");
        }
    }

    /** Whether this column is tall enough to be eligible for canonical all-air sections. */
    public static boolean isTallLevel(ChunkAccess chunk) {
        return chunk.getSectionsCount() > MIN_SECTIONS_FOR_CANONICAL;
    }

    /**
     * Rematerialises a private writable copy when the section at {@code sectionIndex} is a marked
     * canonical section, and returns the section now occupying that slot (identical to the input
     * for ordinary sections, {@code null} for an out-of-range index). The swap happens under the
     * column monitor and re-checks the slot, so concurrent writers converge on one copy.
     */
    public static LevelChunkSection detachIfShared(ChunkAccess chunk, int sectionIndex) {
        LevelChunkSection[] sections = chunk.getSections();
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return null;
        }
        LevelChunkSection section = sections[sectionIndex];
        if (!metadata(section).mc3$isCanonicalShared()) {
            return section;
        }
        synchronized (chunk) {
            section = sections[sectionIndex];
            if (metadata(section).mc3$isCanonicalShared()) {
                section = section.copy();
                sections[sectionIndex] = section;
                if (chunk instanceof LevelChunk levelChunk) {
                    DirectSkyExposureCache.rebindIfPresent(levelChunk, section, chunk.getSectionYFromSectionIndex(sectionIndex));
                }
            }
            return section;
        }
    }

    /**
     * Canonicalises a loaded chunk before the returned future completes, so consumers observe an
     * already-canonical chunk. Failures of the load future propagate unchanged.
     */
    public static CompletableFuture<ChunkAccess> canonicaliseOnLoad(CompletableFuture<ChunkAccess> loadFuture) {
        return loadFuture.thenApply(chunk -> {
            canonicalise(chunk);
            return chunk;
        });
    }

    /** Replaces empty tall-level column sections with shared canonical all-air sections. */
    public static void canonicalise(ChunkAccess chunk) {
        if (!isTallLevel(chunk)) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        // The column monitor guards the slot swaps against concurrent writers.
        synchronized (chunk) {
            for (int index = 0; index < sections.length; index++) {
                LevelChunkSection section = sections[index];
                Metadata metadata = metadata(section);
                if (metadata.mc3$isCanonicalShared()
                        || metadata.mc3$isWindowedPlaceholder()
                        || metadata.mc3$getCanonicalAcquireCount() > 0
                        || !section.hasOnlyAir()) {
                    continue;
                }
                Holder<Biome> biome = uniformBiome(section);
                if (biome == null) {
                    continue;
                }
                LevelChunkSection canonical = CANONICAL_BY_BIOME.computeIfAbsent(biome, key -> {
                    // The first section seen for a biome becomes the canonical instance; it is
                    // marked before it can be reachable from any other slot.
                    metadata.mc3$markCanonicalShared();
                    return section;
                });
                sections[index] = canonical;
            }
        }
    }

    /** The single biome entry if every cell of the section carries it, otherwise {@code null}. */
    public static Holder<Biome> uniformBiome(LevelChunkSection section) {
        Holder<Biome> first = section.getNoiseBiome(0, 0, 0);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    if (section.getNoiseBiome(x, y, z) != first) {
                        return null;
                    }
                }
            }
        }
        return first;
    }

    /** A fresh biome container with every cell set to {@code biome}. */
    static PalettedContainer<Holder<Biome>> uniformBiomeContainer(PalettedContainerFactory containerFactory,
            Holder<Biome> biome) {
        PalettedContainer<Holder<Biome>> biomes = containerFactory.createForBiomes();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    biomes.getAndSetUnchecked(x, y, z, biome);
                }
            }
        }
        return biomes;
    }

    /** Test hook that replaces the builder of canonical sections when set. */
    @Nullable
    static volatile BiFunction<PalettedContainerFactory, Holder<Biome>, LevelChunkSection> canonicalFactoryOverride;

    /**
     * The shared all-air section for {@code biome}, built and marked canonical on first miss.
     */
    static LevelChunkSection canonicalAirSection(PalettedContainerFactory containerFactory, Holder<Biome> biome) {
        return CANONICAL_BY_BIOME.computeIfAbsent(biome, key -> {
            BiFunction<PalettedContainerFactory, Holder<Biome>, LevelChunkSection> override = canonicalFactoryOverride;
            if (override != null) {
                return override.apply(containerFactory, key);
            }
            LevelChunkSection section = new LevelChunkSection(containerFactory.createForBlockStates(),
                    uniformBiomeContainer(containerFactory, key));
            metadata(section).mc3$markCanonicalShared();
            return section;
        });
    }

    /** Distinct biomes canonicalised so far. */
    public static int canonicalCount() {
        return CANONICAL_BY_BIOME.size();
    }
}
