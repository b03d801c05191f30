/*
 * Keeps the client's copy of the cubes the server sent and feeds them into the client level. Each
 * packet receiver first calls `track` so the state follows the client's current level. It then
 * updates the shared store and, for cubes inside the level's section range, the mirror section in
 * that column's `LevelChunk`. `mirror` creates a shell when needed, copies the section in,
 * refreshes heightmaps, sky-light sources, block entities and tints, and queues a light task.
 * Light tasks run later on the level's light queue and are dropped when an epoch or revision check
 * shows they are stale; each task that does apply adds its cube to the set that
 * `runTopologyRelightFrame` drains. The query methods let level code read and write stored states
 * for blocks that the sections do not hold.
 */
package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.CompatHooks;
import dev.mc3.mixin.client.ChunkSkyLightSourcesAccessor;
import dev.mc3.mixin.client.ClientLevelAccessor;
import dev.mc3.mixin.client.HeightmapAccessor;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.profile.Mc3Profiling;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.util.BitStorage;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.shapes.Shapes;

import org.jspecify.annotations.Nullable;

/**
 * Client cube state for the current level: received cubes are kept in a {@link ClientCubeStorage}
 * and mirrored, as copies, into the sections of the client level's sparse column shells. Cubes
 * whose column has no shell (outside the client chunk cache) wait as pending mirrors. Light is
 * applied through the level's light queue; re-rendering around cubes whose light changed runs in
 * bounded topology relight frames. Everything but {@link #knownSectionCount()} runs on the client
 * thread.
 */
public final class ClientCubeCache {
    /**
     * Cap on pending mirrors attempted in one `retryPendingMirrors` call, which bounds how much
     * shell creation a single call does.
     */
    private static final int MIRROR_RETRIES_PER_TICK = 64;
    /**
     * Cap on cubes drained per `runTopologyRelightFrame` call; each cube marks 27 sections dirty,
     * so a frame marks at most 64 × 27 = 1728 sections.
     */
    private static final int TOPOLOGY_RELIGHTS_PER_FRAME = 64;
    /** Flags of vanilla's section block update: neighbours, clients, known shape. */
    private static final int SERVER_BLOCK_UPDATE_FLAGS =
        Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /**
     * One store shared by all static methods, so only one level's cubes are held at a time;
     * `clear` empties it.
     */
    private static final ClientCubeStorage STORAGE = new ClientCubeStorage();
    /** Cubes whose light changed; their 3x3x3 section neighbourhood awaits re-rendering. */
    private static final Set<CubePos> TOPOLOGY_RELIGHTS = new LinkedHashSet<>();

    /**
     * The level the static state belongs to; queries made with any other level answer as if no
     * cube were known.
     */
    private static @Nullable ClientLevel trackedLevel;
    /** Bumped whenever the stored state is dropped, so queued light tasks of the old state are void. */
    private static long epoch;
    /**
     * Light tasks queued under the current epoch that have not run yet; `clear` resets it to 0
     * because older tasks return before decrementing it.
     */
    private static int pendingLightUpdates;
    /**
     * Volatile so that other threads see the count rewritten after each store insert or removal.
     */
    private static volatile int knownCount;

    private ClientCubeCache() {
    }

    /** Result of a block write against the stored cubes. */
    public record StoredBlockWrite(boolean changed, boolean outsideMirror) {
    }

    // ---- receivers ----

    public static void applyCube(final Minecraft client, final CubeWithLightV2Payload payload) {
        // V2 payloads carry encoded layers that decode to `DataLayer`s here; a layer that is
        // absent stays null and is passed on as null.
        applyCube(
            client,
            payload.cubePos(),
            payload.sectionPayload(),
            payload.blockEntities(),
            payload.skyLight().toDataLayer(),
            payload.blockLight().toDataLayer()
        );
    }

    /**
     * The legacy payload carries raw nibble arrays, which `legacyLayer` wraps, turning null into
     * no layer.
     */
    public static void applyCube(final Minecraft client, final CubeWithLightPayload payload) {
        applyCube(
            client,
            payload.cubePos(),
            payload.sectionPayload(),
            payload.blockEntities(),
            legacyLayer(payload.skyLight()),
            legacyLayer(payload.blockLight())
        );
    }

    public static void applyCubeLight(final Minecraft client, final CubeLightV2Payload payload) {
        // The byte count only feeds profiling; here it is the encoded size of both layers.
        applyCubeLight(
            client,
            payload.cubePos(),
            payload.skyLight().toDataLayer(),
            payload.blockLight().toDataLayer(),
            payload.skyLight().encodedSize() + payload.blockLight().encodedSize()
        );
    }

    public static void applyCubeLight(final Minecraft client, final CubeLightPayload payload) {
        final byte[] sky = payload.skyLight();
        final byte[] block = payload.blockLight();
        // A missing legacy array counts as 0 bytes in the profiled size.
        applyCubeLight(
            client,
            payload.cubePos(),
            legacyLayer(sky),
            legacyLayer(block),
            (sky == null ? 0 : sky.length) + (block == null ? 0 : block.length)
        );
    }

    public static void forgetCube(final Minecraft client, final ForgetCubePayload payload) {
        final ClientLevel level = track(client);
        final CubePos position = payload.cubePos();
        // A forget for a cube that was never stored, or that arrives with no client level, does
        // nothing.
        if (level == null || !STORAGE.contains(position)) {
            return;
        }
        final long started = Mc3Profiling.begin();
        // Read before `STORAGE.remove`, which drops the mirror record that this flag and the later
        // light step depend on.
        final boolean mirrored = STORAGE.isMirrored(position);
        if (mirrored) {
            final LevelChunk chunk = level.getChunkSource().getChunkNow(position.x(), position.z());
            final int sectionIndex = level.getSectionIndexFromSectionY(position.y());
            // The section is emptied only while the chunk still holds the section this cache
            // installed, so a section the chunk cache has since replaced is left alone.
            if (chunk != null && STORAGE.isMirroredIn(position, chunk.getSections()[sectionIndex])) {
                removeBlockEntities(chunk, position);
                SparseClientSections.emptyForForget(chunk, sectionIndex, position.y());
                // Runs after emptying, so that heightmaps and sky-light sources are rescanned
                // without the forgotten blocks.
                updateColumnTops(chunk, position);
            }
        }
        STORAGE.remove(position);
        // Published after the removal, so readers on other threads see the reduced count.
        knownCount = STORAGE.size();
        // Only a mirrored cube had light given to the level, so only then is a null-cube task
        // queued; it marks the section empty and clears both layers, and the revision is ignored
        // when the cube is null.
        if (mirrored) {
            queueLight(level, position, null, 0L);
        }
        compat(() -> CompatHooks.onCubeForgot(level, position));
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_FORGET, started, 1L, position);
    }

    /**
     * Writes the updated states into the stored cube. A mirrored cube takes them through the level
     * as a vanilla section update does (block prediction, light, rendering); the level's block write
     * updates the store through {@code LevelSparseCubeAccessMixin}.
     */
    public static void applyBlockUpdates(final Minecraft client, final CubeBlockUpdatesPayload payload) {
        final ClientLevel level = track(client);
        final CubePos position = payload.cubePos();
        final ClientCubeStorage.StoredCube cube = STORAGE.get(position);
        if (level == null || cube == null) {
            return;
        }
        // Captured before any write, so that the Voxy hook can tell that an all-air cube gained
        // blocks.
        final boolean wasEmpty = cube.section().hasOnlyAir();
        final boolean mirrored = STORAGE.isMirrored(position);
        for (final CubeBlockUpdatesPayload.BlockUpdate update : payload.updates()) {
            final BlockState state = Block.BLOCK_STATE_REGISTRY.byId(update.stateId());
            // An unknown id aborts the rest of the payload; updates earlier in the same payload
            // stay applied.
            if (state == null) {
                throw new IllegalArgumentException("Unknown block state id " + update.stateId() + " in cube " + position);
            }
            final short local = update.packedLocal();
            // Mirrored cubes go through the level; pending cubes and cubes outside the section
            // range have no level section, so the store is written directly.
            if (mirrored) {
                level.setServerVerifiedBlockState(
                    new BlockPos(position.blockX(local), position.blockY(local), position.blockZ(local)),
                    state,
                    SERVER_BLOCK_UPDATE_FLAGS);
            } else {
                cube.setBlock(local, state);
            }
        }
        // Voxy is told once per payload, after every update has landed, with light copies taken
        // from the store.
        if (CompatHooks.isVoxyActive()) {
            final boolean becameNonEmpty = wasEmpty && !cube.section().hasOnlyAir();
            compat(() -> CompatHooks.onVoxyCubeChanged(
                level, position, cube.section(), cube.skyLightCopy(), cube.blockLightCopy(), becameNonEmpty));
        }
    }

    public static void applyBlockEntityUpdate(final Minecraft client, final CubeBlockEntityUpdatePayload payload) {
        final ClientLevel level = track(client);
        final CubePos position = payload.cubePos();
        final ClientCubeStorage.StoredCube cube = STORAGE.get(position);
        if (level == null || cube == null) {
            return;
        }
        final short local = payload.packedLocal();
        // The store is updated whether or not the cube is mirrored, so a later `mirror` call loads
        // the current snapshot through `loadBlockEntities`.
        if (payload.isRemoval()) {
            cube.removeBlockEntity(local);
        } else {
            cube.putBlockEntity(local, payload.blockEntityType(), payload.tag());
        }
        if (!STORAGE.isMirrored(position)) {
            return;
        }
        final LevelChunk chunk = level.getChunkSource().getChunkNow(position.x(), position.z());
        // Without a chunk the level copy is skipped; the next `retryPendingMirrors` marks the cube
        // pending, and re-mirroring loads the block entities from the store.
        if (chunk == null) {
            return;
        }
        final BlockPos pos = new BlockPos(position.blockX(local), position.blockY(local), position.blockZ(local));
        if (payload.isRemoval()) {
            chunk.removeBlockEntity(pos);
        } else {
            // Applies only when the block at `pos` creates a block entity whose type matches the
            // payload's type.
            loadBlockEntity(level, chunk, pos, payload.blockEntityType(), payload.tag());
        }
    }

    // ---- level lifecycle ----

    /** Follows the client's current level; a new level starts with no cubes. */
    public static void onClientLevel(@Nullable final ClientLevel level) {
        // The same level, including null twice in a row, keeps the state; any change, including to
        // null, drops every cube.
        if (level == trackedLevel) {
            return;
        }
        // `clear` resets `trackedLevel` to null, so the assignment that follows must come after
        // it.
        clear();
        trackedLevel = level;
        ClientPlayerReadiness.onLevelChanged(level);
    }

    /**
     * Returns mirrors whose column shell the chunk cache dropped or replaced to the pending set, then
     * retries a batch of pending mirrors.
     */
    public static void retryPendingMirrors(final Minecraft client) {
        // Reads `client.level` directly instead of calling `track`, so a level change is not
        // adopted here and makes this call do nothing.
        final ClientLevel level = client.level;
        if (level == null || level != trackedLevel) {
            return;
        }
        // Scans every mirrored cube on each call; a cube whose chunk is gone, or whose section is
        // no longer the installed instance, goes back to pending.
        for (final CubePos position : STORAGE.mirroredPositions()) {
            final LevelChunk chunk = level.getChunkSource().getChunkNow(position.x(), position.z());
            if (chunk == null || !STORAGE.isMirroredIn(
                position, chunk.getSections()[level.getSectionIndexFromSectionY(position.y())])) {
                STORAGE.markMirrorPending(position);
            }
        }
        if (STORAGE.pendingMirrorSize() == 0) {
            return;
        }
        // Pending cubes are re-mirrored through the same path as new cubes, at most
        // `MIRROR_RETRIES_PER_TICK` of them per call.
        for (final CubePos position : STORAGE.pendingMirrorBatch(MIRROR_RETRIES_PER_TICK)) {
            mirror(level, position, STORAGE.get(position));
        }
    }

    public static void clear() {
        STORAGE.clear();
        TOPOLOGY_RELIGHTS.clear();
        trackedLevel = null;
        // Bumping the epoch makes light tasks already on the level's queue return without touching
        // state, so the reset count below stays right.
        epoch++;
        pendingLightUpdates = 0;
        knownCount = 0;
    }

    /** Marks the section neighbourhoods of a bounded number of relit cubes for re-rendering. */
    public static void runTopologyRelightFrame(final ClientLevel level) {
        if (level != trackedLevel || TOPOLOGY_RELIGHTS.isEmpty()) {
            return;
        }
        final long started = Mc3Profiling.begin();
        int processed = 0;
        final Iterator<CubePos> iterator = TOPOLOGY_RELIGHTS.iterator();
        // A `LinkedHashSet` drains in insertion order, and a cube re-added while it waits keeps
        // its place instead of being queued twice.
        while (iterator.hasNext() && processed < TOPOLOGY_RELIGHTS_PER_FRAME) {
            final CubePos position = iterator.next();
            iterator.remove();
            // Marks the 3 × 3 × 3 block of sections from cube − 1 to cube + 1 on each axis,
            // because light at a cube's faces reaches into the neighbouring sections' meshes.
            level.setSectionRangeDirty(
                position.x() - 1, position.y() - 1, position.z() - 1,
                position.x() + 1, position.y() + 1, position.z() + 1);
            processed++;
        }
        // The processed amount is counted in sections, for example 64 cubes × 27 = 1728.
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_RENDER_DIRTY, started, processed * 27L, null);
    }

    // ---- queries ----

    public static boolean hasSectionMirror(final ClientLevel level, final int x, final int y, final int z) {
        // The range checks come before `CubePos.of`, whose constructor throws on out-of-range
        // coordinates; for out-of-range input this returns false instead.
        return level == trackedLevel
            && CubePos.isCubeCoordinate(x)
            && CubePos.isCubeCoordinate(y)
            && CubePos.isCubeCoordinate(z)
            && STORAGE.isMirrored(CubePos.of(x, y, z));
    }

    /** Whether the client holds the cube: mirrored inside the level's sections, in the store outside them. */
    public static boolean hasReceivedCube(final ClientLevel level, final int x, final int y, final int z) {
        // Inside the section range a cube counts only once it is mirrored, so pending cubes report
        // false; outside the range, store membership is enough because those cubes are never
        // mirrored.
        if (y >= level.getMinSectionY() && y <= level.getMaxSectionY()) {
            return hasSectionMirror(level, x, y, z);
        }
        return level == trackedLevel
            && CubePos.isCubeCoordinate(x)
            && CubePos.isCubeCoordinate(y)
            && CubePos.isCubeCoordinate(z)
            && STORAGE.contains(CubePos.of(x, y, z));
    }

    public static boolean isSectionKnown(final ClientLevel level, final SectionPos section) {
        // Checks the store, not the mirror, so pending cubes and cubes outside the section range
        // count as known.
        return level == trackedLevel && STORAGE.contains(CubePos.of(section.x(), section.y(), section.z()));
    }

    /** Number of stored cubes; safe from any thread. */
    public static int knownSectionCount() {
        return knownCount;
    }

    public static int mirroredSectionCount() {
        return STORAGE.mirroredSize();
    }

    public static int pendingMirrorCount() {
        return STORAGE.pendingMirrorSize();
    }

    public static int pendingLightUpdateCount() {
        return pendingLightUpdates;
    }

    public static int pendingTopologyRelightCount() {
        return TOPOLOGY_RELIGHTS.size();
    }

    /** The stored state at {@code pos}, or null when its cube is unknown. */
    public static @Nullable BlockState storedBlockState(final ClientLevel level, final BlockPos pos) {
        // `cubeAt` yields null for another level or for a block coordinate outside the world
        // limits, and the store also gives null for a cube it does not hold.
        final CubePos cube = cubeAt(level, pos);
        return cube == null ? null : STORAGE.blockState(cube, local(pos));
    }

    public static @Nullable FluidState storedFluidState(final ClientLevel level, final BlockPos pos) {
        final CubePos cube = cubeAt(level, pos);
        return cube == null ? null : STORAGE.fluidState(cube, local(pos));
    }

    /**
     * Writes {@code state} into the stored cube holding {@code pos}. A cube without a mirror only
     * exists here, so the caller completes the write itself; a mirrored cube is also written by the
     * level into its mirror. Unknown cubes store nothing.
     */
    public static StoredBlockWrite writeStoredBlockState(final ClientLevel level, final BlockPos pos, final BlockState state) {
        final CubePos position = cubeAt(level, pos);
        final ClientCubeStorage.StoredCube cube = position == null ? null : STORAGE.get(position);
        if (cube == null) {
            return new StoredBlockWrite(false, false);
        }
        // `changed` compares by identity, which is enough because block states are shared
        // canonical instances.
        final BlockState previous = cube.setBlock(local(pos), state);
        // `outsideMirror` is true for pending cubes and for cubes outside the section range, where
        // only the store holds the block.
        return new StoredBlockWrite(previous != state, !STORAGE.isMirrored(position));
    }

    public static boolean isStoredBlockOutsideMirror(final ClientLevel level, final BlockPos pos) {
        final CubePos cube = cubeAt(level, pos);
        return cube != null && STORAGE.contains(cube) && !STORAGE.isMirrored(cube);
    }

    public static boolean isStoredBlockUnknown(final ClientLevel level, final BlockPos pos) {
        final CubePos cube = cubeAt(level, pos);
        // True as well for another level or a coordinate outside the block limits.
        return cube == null || !STORAGE.contains(cube);
    }

    public static void notifySodiumCubeChanged(
        final ClientLevel level,
        final CubePos cube,
        final LevelChunkSection section,
        final boolean becameNonEmpty
    ) {
        // A cube missing from the store gives the hook null light layers.
        final ClientCubeStorage.StoredCube stored = STORAGE.get(cube);
        final DataLayer sky = stored == null ? null : stored.skyLightCopy();
        final DataLayer block = stored == null ? null : stored.blockLightCopy();
        compat(() -> CompatHooks.onSodiumCubeChanged(level, cube, section, sky, block, becameNonEmpty));
    }

    public static void forEachMirroredSection(final ClientLevel level, final Consumer<CubePos> action) {
        // Calls for a level other than the tracked one see no sections.
        if (level == trackedLevel) {
            STORAGE.mirroredPositions().forEach(action);
        }
    }

    // ---- internals ----

    private static @Nullable ClientLevel track(final Minecraft client) {
        // Every receiver calls this first, so a packet arriving after a level change clears the
        // old cubes before it is applied.
        onClientLevel(client.level);
        return trackedLevel;
    }

    private static void applyCube(
        final Minecraft client,
        final CubePos position,
        final byte[] sectionPayload,
        final List<CubeBlockEntityData> blockEntities,
        @Nullable final DataLayer skyLight,
        @Nullable final DataLayer blockLight
    ) {
        final ClientLevel level = track(client);
        if (level == null) {
            return;
        }
        final long started = Mc3Profiling.begin();
        // The section is decoded before anything is stored, so a malformed payload throws and
        // leaves the store unchanged.
        final LevelChunkSection section = readSection(level, position, sectionPayload);
        final Map<Short, ClientCubeStorage.BlockEntitySnapshot> snapshots = new HashMap<>(blockEntities.size());
        for (final CubeBlockEntityData blockEntity : blockEntities) {
            // `packLocal` throws on a local coordinate outside 0..15; when two entries share a
            // position, the later one wins.
            snapshots.put(
                CubePos.packLocal(blockEntity.localX(), blockEntity.localY(), blockEntity.localZ()),
                new ClientCubeStorage.BlockEntitySnapshot(blockEntity.type(), blockEntity.tag()));
        }
        final ClientCubeStorage.StoredCube cube = STORAGE.put(position, section, snapshots, skyLight, blockLight);
        knownCount = STORAGE.size();
        // Runs for every received cube; cubes outside the section range return early and stay in
        // the store only.
        mirror(level, position, cube);
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_APPLY, started, sectionPayload.length, position);
    }

    private static void applyCubeLight(
        final Minecraft client,
        final CubePos position,
        @Nullable final DataLayer skyLight,
        @Nullable final DataLayer blockLight,
        final int payloadBytes
    ) {
        final ClientLevel level = track(client);
        // Light for a cube that is not stored is dropped, since nothing would hold the layers.
        final ClientCubeStorage.StoredCube cube = STORAGE.get(position);
        if (level == null || cube == null) {
            return;
        }
        final long started = Mc3Profiling.begin();
        cube.updateLight(skyLight, blockLight);
        // Passes the current revision, so the task is dropped if a later mirror advances it before
        // the light queue runs.
        if (STORAGE.isMirrored(position)) {
            queueLight(level, position, cube, cube.mirrorRevision());
        }
        // The hook runs even for unmirrored cubes, which hold their light only in the store.
        compat(() -> CompatHooks.onCubeLight(
            level, position, cube.section(), cube.skyLightCopy(), cube.blockLightCopy()));
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_CUBE_LIGHT, started, payloadBytes, position);
    }

    private static LevelChunkSection readSection(final ClientLevel level, final CubePos position, final byte[] data) {
        final long started = Mc3Profiling.begin();
        final LevelChunkSection section = new LevelChunkSection(level.palettedContainerFactory());
        // The wrapped buffer reads the payload array in place without copying it.
        final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        try {
            section.read(buffer);
            // The section must consume the whole payload; leftover bytes count as malformed input.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException(
                    "Cube " + position + " section has " + buffer.readableBytes() + " trailing bytes");
            }
        } finally {
            // Released in `finally`, so the wrapper is released even when decoding throws.
            buffer.release();
        }
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_SECTION_READ, started, 1L, position);
        return section;
    }

    /**
     * Installs a copy of the stored cube into its column shell, creating the shell when the column
     * has none; without a shell the cube becomes a pending mirror.
     */
    private static void mirror(final ClientLevel level, final CubePos position, final ClientCubeStorage.StoredCube cube) {
        // Cubes outside the level's section range are not marked pending and are never retried.
        if (position.y() < level.getMinSectionY() || position.y() > level.getMaxSectionY()) {
            // Outside the level's sections the cube lives in the store only.
            return;
        }
        final LevelChunk chunk = shell(level, position);
        if (chunk == null) {
            // With no shell, the cube waits in the pending set until `retryPendingMirrors` finds a
            // column for it.
            STORAGE.markMirrorPending(position);
            return;
        }
        final int sectionIndex = level.getSectionIndexFromSectionY(position.y());
        // The level gets a copy, and the section the chunk ends up holding is what gets recorded.
        final LevelChunkSection mirrored =
            SparseClientSections.replaceForMirror(chunk, sectionIndex, cube.copySectionForMirror());
        // Records that installed section instance, so `isMirroredIn` can later tell whether the
        // chunk still holds it.
        STORAGE.markMirrored(position, mirrored);
        updateColumnTops(chunk, position);
        // The revision is advanced before `queueLight`, so light tasks queued for an earlier
        // mirror of this cube become no-ops.
        final long revision = cube.advanceMirrorRevision();
        // Runs after the section is installed, because `loadBlockEntity` creates each entity from
        // the block state now in the chunk.
        loadBlockEntities(level, chunk, position, cube);
        invalidateTints(level, position);
        queueLight(level, position, cube, revision);
        compat(() -> CompatHooks.onCubeApplied(level, position, mirrored, cube.skyLightCopy(), cube.blockLightCopy()));
    }

    /** The column's chunk, or a new sparse shell from an empty chunk packet; null outside the chunk cache. */
    private static @Nullable LevelChunk shell(final ClientLevel level, final CubePos position) {
        final long started = Mc3Profiling.begin();
        // An existing column chunk is reused; a shell is only built when the chunk cache holds
        // none.
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.x(), position.z());
        if (chunk == null) {
            // `endShellConstruction` runs in `finally`, so the construction bracket closes even
            // when `replaceWithPacketData` throws.
            SparseClientSections.beginShellConstruction();
            try {
                // An empty buffer and no heightmaps: ClientChunkCacheMixin skips the decode, and an
                // empty shell has no block entities to hand out.
                chunk = level.getChunkSource().replaceWithPacketData(
                    position.x(), position.z(), new FriendlyByteBuf(Unpooled.EMPTY_BUFFER), Map.of(), output -> { });
                // `replaceWithPacketData` can return null, for example outside the chunk cache's
                // range; the cube then goes pending.
                if (chunk != null) {
                    SparseClientSections.finishShellConstruction(chunk);
                }
            } finally {
                SparseClientSections.endShellConstruction();
            }
        }
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_SHELL, started, 1L, position);
        return chunk;
    }

    /**
     * Brings the column's heightmaps and sky-light sources over the cube's block columns up to date
     * with its section, as vanilla does when a chunk packet is read.
     */
    private static void updateColumnTops(final LevelChunk chunk, final CubePos position) {
        final long started = Mc3Profiling.begin();
        // The mirrored cubes below, looked up once the first block column needs them.
        final int[][] below = new int[1][];
        // Each heightmap type supplies its own opacity test and ignores the block above.
        for (final Map.Entry<Heightmap.Types, Heightmap> heightmap : chunk.getHeightmaps()) {
            updateTops(chunk, position, below, ((HeightmapAccessor) heightmap.getValue()).mc3$getData(),
                chunk.getMinY(), (above, state) -> heightmap.getKey().isOpaque().test(state));
        }
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_HEIGHTMAPS, started, 1L, position);
        final long sourcesStarted = Mc3Profiling.begin();
        final ChunkSkyLightSourcesAccessor sources = (ChunkSkyLightSourcesAccessor) chunk.getSkyLightSources();
        // As in vanilla's sources, an edge closes on a light-dampening block or on occluding face shapes.
        final int columns = updateTops(chunk, position, below, sources.mc3$getHeightmap(), sources.mc3$getStorageMinY(),
            (above, state) -> state.getLightDampening() != 0 || Shapes.faceShapeOccludes(
                LightEngine.getOcclusionShape(above, Direction.DOWN),
                LightEngine.getOcclusionShape(state, Direction.UP)));
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_LIGHT_SOURCES, sourcesStarted, columns, position);
    }

    /**
     * Updates the cube's block columns in {@code tops}: the y above each column's highest block that
     * {@code top} accepts (under the block above it), stored less {@code offset}, 0 for none. A top
     * inside the cube is rescanned through the mirrored cubes below, not down the whole tall column.
     * Returns the number of block columns changed.
     */
    private static int updateTops(
        final LevelChunk chunk,
        final CubePos position,
        final int[][] below,
        final BitStorage tops,
        final int offset,
        final BiPredicate<BlockState, BlockState> top
    ) {
        // Example: for cube y = 2, `baseY` is 32, so its blocks span 32..47 and a top written as
        // 48 means block 47 is the highest accepted.
        final int baseY = SectionPos.sectionToBlockCoord(position.y());
        int changed = 0;
        for (int index = 0; index < 256; index++) {
            final int x = index & 15;
            final int z = index >> 4;
            final int current = tops.get(index) + offset;
            // A top above `baseY` + 16 sits in a higher section that this cube cannot change; for
            // `baseY` 32, a current top of 49 is skipped.
            if (current > baseY + 16) {
                continue;
            }
            int value = highest(chunk, position.y(), x, z, top, offset);
            // No accepted block in this cube, but the old top was inside it, so the top fell; the
            // mirrored cubes below are searched, highest first, until one answers, and if none
            // does the column stores 0.
            if (value == offset && current > baseY) {
                if (below[0] == null) {
                    below[0] = mirroredBelow(position);
                }
                for (int i = 0; i < below[0].length && value == offset; i++) {
                    value = highest(chunk, below[0][i], x, z, top, offset);
                }
            } else if (value == offset) {
                value = current;
            }
            if (value != current) {
                // A value found in this cube wins even over a lower old top; only columns that
                // really changed are written back, less `offset`.
                tops.set(index, value - offset);
                changed++;
            }
        }
        return changed;
    }

    /** The y above the highest block of the section's block column that {@code top} accepts, or {@code none}. */
    private static int highest(
        final LevelChunk chunk,
        final int sectionY,
        final int x,
        final int z,
        final BiPredicate<BlockState, BlockState> top,
        final int none
    ) {
        final LevelChunkSection section = chunk.getSections()[chunk.getSectionIndexFromSectionY(sectionY)];
        // An all-air section has no accepted block, so it returns the `none` marker at once.
        if (section.hasOnlyAir()) {
            return none;
        }
        final int baseY = SectionPos.sectionToBlockCoord(sectionY);
        // `above` starts as the real block just over the section, which may lie in the next
        // section up, so the test at the top edge sees the true neighbour.
        BlockState above = chunk.getBlockState(new BlockPos(
            SectionPos.sectionToBlockCoord(chunk.getPos().x(), x),
            baseY + 16,
            SectionPos.sectionToBlockCoord(chunk.getPos().z(), z)));
        for (int y = 15; y >= 0; y--) {
            final BlockState state = section.getBlockState(x, y, z);
            if (top.test(above, state)) {
                // Example: with `baseY` 32, an accepted block at local y 5 returns 38, one above
                // block 37.
                return baseY + y + 1;
            }
            above = state;
        }
        return none;
    }

    /** Section ys of the column's mirrored cubes below {@code position}, highest first. */
    private static int[] mirroredBelow(final CubePos position) {
        // `IntStream` has no descending sort, so the ys are negated, sorted and negated back; ys
        // 1, -3, 0 come out as 1, 0, -3.
        return STORAGE.mirroredPositions().stream()
            .filter(other -> other.x() == position.x() && other.z() == position.z() && other.y() < position.y())
            .mapToInt(other -> -other.y())
            .sorted()
            .map(y -> -y)
            .toArray();
    }

    /** Replaces the column's block entities inside the cube with the stored ones. */
    private static void loadBlockEntities(
        final ClientLevel level,
        final LevelChunk chunk,
        final CubePos position,
        final ClientCubeStorage.StoredCube cube
    ) {
        final long started = Mc3Profiling.begin();
        // Every block entity in the cube's section is removed first, so none from a previous
        // mirror or previous blocks outlives the replacement.
        removeBlockEntities(chunk, position);
        final Map<Short, ClientCubeStorage.BlockEntitySnapshot> snapshots = cube.blockEntitiesSnapshot();
        snapshots.forEach((local, snapshot) -> loadBlockEntity(
            level,
            chunk,
            new BlockPos(position.blockX(local), position.blockY(local), position.blockZ(local)),
            snapshot.type(),
            snapshot.tag()));
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_BLOCK_ENTITIES, started, snapshots.size(), position);
    }

    private static void loadBlockEntity(
        final ClientLevel level,
        final LevelChunk chunk,
        final BlockPos pos,
        final Identifier type,
        @Nullable final CompoundTag tag
    ) {
        // `IMMEDIATE` creates the entity when the block state has one, which is why the section
        // must be installed before this runs.
        final BlockEntity blockEntity = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
        // Skipped when the block has no entity, there is no tag, or the stored type no longer
        // matches the block's entity, for example after the block changed.
        if (blockEntity == null || tag == null || !type.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()))) {
            return;
        }
        // Load problems go to the mod's logger, and try-with-resources closes the collector.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
            blockEntity.problemPath(), Mc3.LOGGER)) {
            blockEntity.loadWithComponents(TagValueInput.create(reporter, level.registryAccess(), tag));
        }
    }

    private static void removeBlockEntities(final LevelChunk chunk, final CubePos position) {
        // Positions are collected first and removed afterwards, so the chunk's block-entity map is
        // not modified while its key set is being iterated.
        final List<BlockPos> inCube = new ArrayList<>();
        for (final BlockPos pos : chunk.getBlockEntities().keySet()) {
            // The chunk's map covers the whole column, so entries are filtered by section y.
            if (SectionPos.blockToSectionCoord(pos.getY()) == position.y()) {
                inCube.add(pos);
            }
        }
        inCube.forEach(chunk::removeBlockEntity);
    }

    private static void invalidateTints(final ClientLevel level, final CubePos position) {
        final long started = Mc3Profiling.begin();
        ((ClientLevelAccessor) level).mc3$getTintCaches().values()
            .forEach(cache -> cache.invalidateForChunk(position.x(), position.z()));
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_TINT_INVALIDATION, started, 1L, position);
    }

    /**
     * Queues the cube's light state on the level's light queue: section emptiness, the stored layers
     * (none for a forgotten cube, {@code cube == null}) and the column's light. A task whose cube was
     * replaced or re-mirrored since, or whose state was cleared, does nothing.
     */
    private static void queueLight(
        final ClientLevel level,
        final CubePos position,
        final ClientCubeStorage.@Nullable StoredCube cube,
        final long revision
    ) {
        // The epoch is captured when the task is queued; `clear` bumps the live value, which voids
        // this task.
        final long queuedEpoch = epoch;
        pendingLightUpdates++;
        level.queueLightUpdate(() -> {
            // A stale task returns before the decrement, because `clear` already reset the counter
            // to 0.
            if (queuedEpoch != epoch) {
                return;
            }
            pendingLightUpdates--;
            // The counter drops first; then a task for a stored cube is skipped if the store now
            // holds another cube object, the cube was re-mirrored since, or it is no longer
            // mirrored.
            if (cube != null && (STORAGE.get(position) != cube || cube.mirrorRevision() != revision
                || !STORAGE.isMirrored(position))) {
                return;
            }
            final SectionPos section = SectionPos.of(position.x(), position.y(), position.z());
            // A forgotten cube counts as empty, just like an all-air one.
            final boolean empty = cube == null || cube.section().hasOnlyAir();
            final long notifyStarted = Mc3Profiling.begin();
            final LevelLightEngine lightEngine = level.getLightEngine();
            lightEngine.updateSectionStatus(section, empty);
            level.getChunkSource().onSectionEmptinessChanged(position.x(), position.y(), position.z(), empty);
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_SECTION_NOTIFY, notifyStarted, 1L, position);

            final long lightStarted = Mc3Profiling.begin();
            // Null data clears the layer for that section; the copies keep the light engine apart
            // from the stored layers.
            lightEngine.queueSectionData(LightLayer.SKY, section, cube == null ? null : cube.skyLightCopy());
            lightEngine.queueSectionData(LightLayer.BLOCK, section, cube == null ? null : cube.blockLightCopy());
            if (cube != null) {
                // Light is enabled for the column only when cube data arrives; a forget does not
                // turn it off.
                lightEngine.setLightEnabled(new ChunkPos(position.x(), position.z()), true);
            }
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_LIGHT_TASK, lightStarted, 2L, position);
            // Queued only after the light data is handed over, so the re-render runs once the new
            // light is in place.
            TOPOLOGY_RELIGHTS.add(position);
        });
    }

    private static void compat(final Runnable hook) {
        final long started = Mc3Profiling.begin();
        // Hooks run synchronously on the calling thread, and their time is recorded under one
        // shared metric.
        hook.run();
        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_COMPAT, started, 1L, null);
    }

    private static @Nullable CubePos cubeAt(final ClientLevel level, final BlockPos pos) {
        // The block-limit checks make `ofBlock` safe to call, since every in-range block maps to
        // an in-range cube.
        if (level != trackedLevel
            || !CubePos.isBlockCoordinate(pos.getX())
            || !CubePos.isBlockCoordinate(pos.getY())
            || !CubePos.isBlockCoordinate(pos.getZ())) {
            return null;
        }
        return CubePos.ofBlock(pos.getX(), pos.getY(), pos.getZ());
    }

    private static short local(final BlockPos pos) {
        // `& 15` maps negative coordinates into 0..15, for example block -1 gives local 15 in cube
        // -1, matching `ofBlock`'s floor shift.
        return CubePos.packLocal(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    private static @Nullable DataLayer legacyLayer(final byte @Nullable [] data) {
        // Only a missing array gives no layer; any non-null array is wrapped as a `DataLayer`.
        return data == null ? null : new DataLayer(data);
    }
}
