/*
 * Decides, for one full-status column on a cubic level, which section slots can be saved as stub
 * sections because their content lives in cube data, and guards that substitution. beginPlan scans
 * the column and stores the result in a per-thread plan. isCoveredSlot reads that plan while the
 * chunk is serialized, and finishPlan removes it and hands the scan back, so each beginPlan must
 * be followed by finishPlan on the same thread. replaceCoveredSections swaps the snapshot entries
 * for stubs. scheduleCubeSaves and awaitCubeSaves flush dirty or loading cubes, and verifyCovered
 * throws, after running the reminder, if any covered slot has neither a resident cube nor a
 * persisted cube file.
 */
package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jetbrains.annotations.Nullable;

public final class StubCoveredColumns {
    /**
     * Key written by writeStubMarker and read by readStubMarker; a tag without it reads as false.
     */
    public static final String STUB_COLUMN_TAG = "mc3:stub_column";

    /**
     * Each saving thread keeps its own plan; null means no stub substitution for the chunk being
     * saved.
     */
    private static final ThreadLocal<@Nullable Plan> CURRENT_PLAN = new ThreadLocal<>();

    private StubCoveredColumns() {
    }

    /** Answers whether content cubes are resident, persisted or being loaded. */
    public interface CoverageAuthority {
        @Nullable
        ResidentCube resident(CubePos cube);

        boolean isPersistedOnDisk(CubePos cube);

        /** An inbound disk load for the cube, or {@code null}. */
        @Nullable
        default CompletableFuture<ResidentCube> inFlight(CubePos cube) {
            // Returning null here means that, in scanColumn, a cube that is neither resident nor
            // persisted leaves its section uncovered.
            return null;
        }
    }

    /** Covered section slots and the cube saves to flush before their payloads are
     * replaced with stub sections. */
    public record StubScan(int[] sectionYs, Set<LevelChunkSection> sections,
                           List<ResidentCube> dirtyResidents,
                           List<CompletableFuture<ResidentCube>> inFlightCubes) {
        /**
         * When this is false, scheduleCubeSaves returns an empty list without touching the
         * repository.
         */
        public boolean hasFlushWork() {
            return !dirtyResidents.isEmpty() || !inFlightCubes.isEmpty();
        }
    }

    /**
     * Keeps the exact chunk object the scan was made for, because isCoveredSlot and finishPlan
     * compare it by identity.
     */
    private record Plan(ChunkAccess chunk, StubScan scan) {
    }

    /** Opens a scan for one full-status chunk snapshot; every call must be paired with {@link #finishPlan}. */
    public static void beginPlan(final ServerLevel level, final ChunkAccess chunk) {
        final var config = Mc3Config.get();
        Plan plan = null;
        // If either config flag is off or the level is not cubic, plan stays null and nothing is
        // covered.
        if (config.stubCoveredColumnSaves && config.windowedColumnSections && Cubic.isCubic(level)) {
            // The live LevelChunk inside an imposter is inspected, but the Plan stores the chunk
            // object as passed, since later lookups use that same reference.
            final var unwrapped = chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : chunk;
            if (unwrapped instanceof LevelChunk && CanonicalChunkSections.isTallLevel(unwrapped)
                    && unwrapped.getPersistedStatus().isOrAfter(ChunkStatus.FULL)) {
                final var repository = LevelCubeRepository.getIfPresentOrNull(level);
                if (repository != null) {
                    final var scan = scanColumn(unwrapped, coverageAuthorityFor(repository));
                    // scanColumn returns null when no section qualifies, which leaves the plan
                    // null.
                    if (scan != null) plan = new Plan(chunk, scan);
                }
            }
        }
        // The plan is stored even when it is null, which replaces any plan left on this thread by
        // an earlier call.
        CURRENT_PLAN.set(plan);
    }

    /** Whether the section is covered by this thread's current plan for the chunk. */
    public static boolean isCoveredSlot(final ChunkAccess chunk, final LevelChunkSection live) {
        final var plan = CURRENT_PLAN.get();
        // Both checks use identity: the chunk by ==, and the section through the identity-based
        // set built in scanColumn.
        return plan != null && plan.chunk() == chunk && plan.scan().sections().contains(live);
    }

    /** Consumes the scan recorded by {@link #beginPlan}. */
    @Nullable
    public static StubScan finishPlan(final ChunkAccess chunk) {
        final var plan = CURRENT_PLAN.get();
        // The plan is cleared before the chunk is compared, so a call with a different chunk still
        // empties this thread's slot and returns null.
        CURRENT_PLAN.remove();
        return plan != null && plan.chunk() == chunk ? plan.scan() : null;
    }

    /** Replaces covered snapshot entries with stub sections and checks that every covered
     * slot was replaced. */
    public static int replaceCoveredSections(final PalettedContainerFactory containerFactory,
                                             final List<SerializableChunkData.SectionData> sectionData,
                                             final int[] coveredYs) {
        // No covered slots means there is nothing to replace and nothing to check.
        if (coveredYs.length == 0) return 0;
        final IntSet covered = new IntOpenHashSet(coveredYs);
        int replaced = 0;
        for (int index = 0; index < sectionData.size(); index++) {
            final var entry = sectionData.get(index);
            final var section = entry.chunkSection();
            // Entries whose section is null are neither replaced nor counted. Block and sky light
            // are carried over unchanged into the stub entry.
            if (section != null && covered.contains(entry.y())) {
                sectionData.set(index, new SerializableChunkData.SectionData(entry.y(),
                        WindowedColumnSections.createSnapshotStubSection(containerFactory, section),
                        entry.blockLight(), entry.skyLight()));
                replaced++;
            }
        }
        // Example: coveredYs {3, 5} with a snapshot that holds a section only at y 3 gives 1
        // replaced against 2 expected, so the save is stopped instead of writing the live section
        // at y 5.
        if (replaced != coveredYs.length) {
            throw new IllegalStateException("Stub plan covered " + coveredYs.length + " slots but the"
                    + " snapshot held " + replaced + " matching entries; refusing to leak a live section"
                    + " into the save");
        }
        return replaced;
    }

    /** Launches the cube-file saves for every scanned payload, retaining their completions. */
    public static List<CompletableFuture<Void>> scheduleCubeSaves(
            final LevelCubeRepository repository, final StubScan scan) {
        if (!scan.hasFlushWork()) return List.of();
        final var saves = new ArrayList<CompletableFuture<Void>>(
                scan.dirtyResidents().size() + scan.inFlightCubes().size());
        for (final var resident : scan.dirtyResidents()) {
            try {
                // Each dirty resident gets its own save future, so a failure in one does not stop
                // the later ones from starting.
                saves.add(repository.save(resident));
            } catch (final IllegalArgumentException rejected) {
                // A rejected resident fails the column save; the remaining saves still proceed.
                saves.add(CompletableFuture.failedFuture(rejected));
            }
        }
        for (final var inFlight : scan.inFlightCubes()) {
            // The save runs only after the load finishes; a failed load fails this save future.
            saves.add(inFlight.thenCompose(repository::save));
        }
        return saves;
    }

    /** Awaits launched cube saves before substitution may leave voxel bytes only in memory. */
    public static void awaitCubeSaves(final List<CompletableFuture<Void>> cubeSaves,
                                      final ChunkPos pos,
                                      final Runnable unsavedReminder) {
        if (cubeSaves.isEmpty()) return;
        try {
            // Blocks the caller until every save settles. Any failed or cancelled save surfaces
            // here, so the reminder runs before the error is raised.
            CompletableFuture.allOf(cubeSaves.toArray(CompletableFuture[]::new)).join();
        } catch (CompletionException | CancellationException failure) {
            unsavedReminder.run();
            throw new IllegalStateException("Stub-covered column save of " + pos + " could not flush"
                    + " its dirty content cubes first; refusing to commit a payload-free region entry",
                    failure);
        }
    }

    /** Substitution may execute only when every covered slot resolves to a resident or a
     * persisted cube file. */
    public static void verifyCovered(final ChunkPos pos, final int[] coveredYs,
                                     @Nullable final CoverageAuthority authority,
                                     final Runnable unsavedReminder) {
        // Each covered y maps to the cube at the column's x and z. A null authority fails the
        // first covered slot, while an empty coveredYs passes whatever the authority is.
        for (final int sectionY : coveredYs) {
            final var cube = CubePos.of(pos.x(), sectionY, pos.z());
            final boolean covered = authority != null
                    && (authority.resident(cube) != null || authority.isPersistedOnDisk(cube));
            if (!covered) {
                unsavedReminder.run();
                throw new IllegalStateException("Stub-covered column save of " + pos
                        + " cannot resolve cube " + cube + " (no resident, no persisted file); refusing"
                        + " to drop its section payload");
            }
        }
    }

    /**
     * Delegates to the repository, turning the Optional from getIfLoaded into null when the cube
     * is not loaded.
     */
    public static CoverageAuthority coverageAuthorityFor(final LevelCubeRepository repository) {
        return new CoverageAuthority() {
            @Override
            @Nullable
            public ResidentCube resident(final CubePos cube) {
                return repository.getIfLoaded(cube).orElse(null);
            }

            @Override
            public boolean isPersistedOnDisk(final CubePos cube) {
                return repository.isPersistedOnDisk(cube);
            }

            @Override
            @Nullable
            public CompletableFuture<ResidentCube> inFlight(final CubePos cube) {
                return repository.inFlightCube(cube);
            }
        };
    }

    @Nullable
    public static CoverageAuthority coverageAuthorityFor(final ServerLevel level) {
        // Null when the level has no cube repository; verifyCovered then rejects every covered
        // slot.
        final var repository = LevelCubeRepository.getIfPresentOrNull(level);
        return repository == null ? null : coverageAuthorityFor(repository);
    }

    public static void writeStubMarker(final CompoundTag tag) {
        tag.putBoolean(STUB_COLUMN_TAG, true);
    }

    public static boolean readStubMarker(final CompoundTag tag) {
        // Returns false when the marker key is absent.
        return tag.getBooleanOr(STUB_COLUMN_TAG, false);
    }

    /** Scans the column for sections whose content cubes are resident, persisted or loading.
     * Non-windowed all-air sections are never covered. */
    @Nullable
    static StubScan scanColumn(final ChunkAccess chunk, final CoverageAuthority authority) {
        final var sections = chunk.getSections();
        final var pos = chunk.getPos();
        // Left null until the first covered section, so a column with nothing to cover allocates
        // nothing and returns null.
        IntArrayList ys = null;
        Set<LevelChunkSection> covered = null;
        List<ResidentCube> dirtyResidents = null;
        List<CompletableFuture<ResidentCube>> inFlightCubes = null;
        for (int index = 0; index < sections.length; index++) {
            final var section = sections[index];
            // Missing slots and canonical shared sections are never covered.
            if (section == null || CanonicalChunkSections.isCanonicalShared(section)) continue;
            final boolean windowed = CanonicalChunkSections.isWindowedPlaceholder(section);
            if (!windowed && section.hasOnlyAir()) continue;
            ResidentCube dirty = null;
            CompletableFuture<ResidentCube> inFlight = null;
            // A windowed placeholder holding only air is covered without asking the authority and
            // adds no flush work.
            if (!(windowed && section.hasOnlyAir())) {
                if (!windowed && CanonicalChunkSections.canonicalAcquireCount(section) > 0) {
                    continue; // still acquired as a canonical section
                }
                final var cube = CubePos.of(pos.x(), chunk.getSectionYFromSectionIndex(index), pos.z());
                // Resident: covered, and queued for flushing only if dirty. Persisted: covered
                // with nothing to flush. Otherwise the cube is covered only if a load is in
                // flight, and that load is queued.
                final var resident = authority.resident(cube);
                if (resident != null) {
                    if (resident.isDirty()) dirty = resident;
                } else if (!authority.isPersistedOnDisk(cube)) {
                    inFlight = authority.inFlight(cube);
                    if (inFlight == null) continue;
                }
            }
            if (ys == null) {
                ys = new IntArrayList();
                // Identity-based, so coverage is tested by section object rather than by section
                // equality.
                covered = Collections.newSetFromMap(new IdentityHashMap<>());
            }
            ys.add(chunk.getSectionYFromSectionIndex(index));
            covered.add(section);
            if (dirty != null) {
                if (dirtyResidents == null) dirtyResidents = new ArrayList<>();
                dirtyResidents.add(dirty);
            }
            if (inFlight != null) {
                if (inFlightCubes == null) inFlightCubes = new ArrayList<>();
                inFlightCubes.add(inFlight);
            }
        }
        // Empty lists are replaced with List.of() so callers never see null lists.
        return ys == null ? null
                : new StubScan(ys.toIntArray(), covered,
                        dirtyResidents == null ? List.of() : dirtyResidents,
                        inFlightCubes == null ? List.of() : inFlightCubes);
    }

}
