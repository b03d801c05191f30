/*
 * Holds client copies of cube sections keyed by CubePos, each with its block-entity snapshots and
 * optional sky and block light layers, and tracks which stored cubes have been mirrored and which
 * are queued for mirroring. put and remove reset a position's mirror tracking before they replace
 * or drop its cube, so tracking never outlives the cube it was recorded for. The mark methods
 * require the cube to be stored and move its position between the pending and mirrored sets.
 * pendingMirrorBatch reads the pending set as a FIFO queue and rotates it. Block-entity maps, tags
 * and light layers are copied on the way in and on the way out, but the section object is held and
 * mutated directly.
 */
package dev.mc3.client;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * Aggregate client cube state indexed by {@link CubePos}.
 *
 * <p>Block, fluid and block-entity accessors use a packed twelve-bit
 * cube-local index, decoded through the {@link CubePos} helpers.
 */
public final class ClientCubeStorage {
    private final Map<CubePos, StoredCube> cubes = new HashMap<>();
    /**
     * Insertion order is kept so mirroredPositions lists positions in the order they were first
     * marked mirrored.
     */
    private final Set<CubePos> mirroredCubes = new LinkedHashSet<>();
    /**
     * Acts as a FIFO queue with no duplicates, and pendingMirrorBatch depends on that order.
     * Adding a position that is already pending leaves it at its current place in the queue.
     */
    private final Set<CubePos> pendingMirrors = new LinkedHashSet<>();

    @Nullable
    public StoredCube get(final CubePos position) {
        // A null position throws NullPointerException, and a position that is not stored returns
        // null.
        return this.cubes.get(Objects.requireNonNull(position, "position"));
    }

    @Nullable
    public BlockState blockState(final CubePos position, final short packedLocal) {
        final StoredCube cube = this.get(position);
        // Returns null only when no cube is stored there. An index wider than twelve bits throws
        // inside StoredCube.
        return cube == null ? null : cube.blockState(packedLocal);
    }

    @Nullable
    public FluidState fluidState(final CubePos position, final short packedLocal) {
        final StoredCube cube = this.get(position);
        return cube == null ? null : cube.fluidState(packedLocal);
    }

    public StoredCube put(
        final CubePos position,
        final LevelChunkSection section,
        final Map<Short, BlockEntitySnapshot> blockEntities,
        @Nullable final DataLayer skyLight,
        @Nullable final DataLayer blockLight
    ) {
        final CubePos key = Objects.requireNonNull(position, "position");
        final StoredCube cube = new StoredCube(section, blockEntities, skyLight, blockLight);
        // This must run before the map put because it reads the cube being replaced to clear its
        // mirroredSection. The new cube starts neither mirrored nor pending, so it has to be
        // marked pending again before it can be mirrored.
        this.clearMirrorTracking(key);
        this.cubes.put(key, cube);
        return cube;
    }

    @Nullable
    public StoredCube remove(final CubePos position) {
        final CubePos key = Objects.requireNonNull(position, "position");
        // This runs before the removal for the same reason as in put, while the old cube can still
        // be found in the map.
        this.clearMirrorTracking(key);
        return this.cubes.remove(key);
    }

    public boolean contains(final CubePos position) {
        return this.cubes.containsKey(Objects.requireNonNull(position, "position"));
    }

    public int size() {
        return this.cubes.size();
    }

    /** Queue a stored cube for the next mirror drain. */
    public void markMirrorPending(final CubePos position) {
        final StoredCube cube = this.requireStored(position);
        cube.mirroredSection = null;
        // Queuing a cube also withdraws its mirrored status, so a position is never in both sets.
        this.mirroredCubes.remove(position);
        this.pendingMirrors.add(position);
    }

    /**
     * Record that {@code mirroredSection} is the exact section object
     * mirrored for {@code position}.
     */
    public void markMirrored(final CubePos position, final LevelChunkSection mirroredSection) {
        final StoredCube cube = this.requireStored(position);
        // The reference itself is kept so that isMirroredIn can compare by identity.
        cube.mirroredSection = Objects.requireNonNull(mirroredSection, "mirroredSection");
        this.pendingMirrors.remove(position);
        this.mirroredCubes.add(position);
    }

    /** Clear mirror tracking and drop any pending retry for the cube. */
    public void markUnmirrored(final CubePos position) {
        final StoredCube cube = this.requireStored(position);
        cube.mirroredSection = null;
        this.mirroredCubes.remove(position);
        this.pendingMirrors.remove(position);
    }

    public boolean isMirrored(final CubePos position) {
        return this.mirroredCubes.contains(Objects.requireNonNull(position, "position"));
    }

    /**
     * Compares the mirrored section by object identity. A position never keeps
     * tracking after its store cube has been removed or replaced.
     */
    public boolean isMirroredIn(final CubePos position, final LevelChunkSection section) {
        final StoredCube cube = this.cubes.get(Objects.requireNonNull(position, "position"));
        // Unlike the mark methods, an unknown position returns false here instead of throwing.
        // Because the check uses ==, an equal but separate section does not match. Each
        // copySectionForMirror call returns a new object, so only the copy that was passed to
        // markMirrored matches.
        return cube != null
            && this.mirroredCubes.contains(position)
            && cube.mirroredSection == Objects.requireNonNull(section, "section");
    }

    public boolean isMirrorPending(final CubePos position) {
        return this.pendingMirrors.contains(Objects.requireNonNull(position, "position"));
    }

    public int mirroredSize() {
        return this.mirroredCubes.size();
    }

    public int pendingMirrorSize() {
        return this.pendingMirrors.size();
    }

    /** Immutable snapshot of the mirrored positions. */
    public List<CubePos> mirroredPositions() {
        // The returned list cannot be modified, and later marks do not change it.
        return List.copyOf(this.mirroredCubes);
    }

    /**
     * Drain up to {@code limit} oldest pending positions and requeue them at
     * the back of the set in one operation. A failed batch therefore makes
     * forward progress instead of starving cubes behind its first entries.
     */
    public List<CubePos> pendingMirrorBatch(final int limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("Pending mirror batch limit must be positive");
        }
        // The capacity is capped by the queue size, so a large limit does not allocate a large
        // list.
        final List<CubePos> batch = new ArrayList<>(Math.min(limit, this.pendingMirrors.size()));
        final Iterator<CubePos> iterator = this.pendingMirrors.iterator();
        // Entries are taken from the front of the set, which holds the oldest ones.
        while (iterator.hasNext() && batch.size() < limit) {
            batch.add(iterator.next());
            iterator.remove();
        }
        // The batch is appended at the back in its original order. For example, with pending [A,
        // B, C, D] and limit 2, the method returns [A, B] and leaves [C, D, A, B]. The entries
        // stay pending until markMirrored or markUnmirrored removes them.
        this.pendingMirrors.addAll(batch);
        return List.copyOf(batch);
    }

    public void clear() {
        this.cubes.clear();
        this.mirroredCubes.clear();
        this.pendingMirrors.clear();
    }

    private StoredCube requireStored(final CubePos position) {
        // A null position throws NullPointerException, and an unstored one throws
        // IllegalArgumentException. This way no tracking exists without a cube.
        final StoredCube cube = this.cubes.get(Objects.requireNonNull(position, "position"));
        if (cube == null) {
            throw new IllegalArgumentException("Cannot track a mirror for an unknown cube " + position);
        }
        return cube;
    }

    private void clearMirrorTracking(final CubePos position) {
        final StoredCube previous = this.cubes.get(position);
        if (previous != null) {
            previous.mirroredSection = null;
        }
        this.mirroredCubes.remove(position);
        this.pendingMirrors.remove(position);
    }

    /**
     * Holds one cube's section, its block-entity snapshots keyed by packed local index, nullable
     * light layers, and the mirror state that the outer class and its callers manage.
     */
    public static final class StoredCube {
        private final LevelChunkSection section;
        private final Map<Short, BlockEntitySnapshot> blockEntities;
        @Nullable
        private DataLayer skyLight;
        @Nullable
        private DataLayer blockLight;
        /** Exact section object currently mirrored, if any. */
        @Nullable
        private LevelChunkSection mirroredSection;
        /** Per-cube sequence for mirror uploads. */
        private long mirrorRevision;

        /**
         * Only ClientCubeStorage.put constructs this, so every stored cube goes through
         * mirror-tracking reset.
         */
        private StoredCube(
            final LevelChunkSection section,
            final Map<Short, BlockEntitySnapshot> blockEntities,
            @Nullable final DataLayer skyLight,
            @Nullable final DataLayer blockLight
        ) {
            this.section = Objects.requireNonNull(section, "section");
            Objects.requireNonNull(blockEntities, "blockEntities");
            // Copies the caller's map so later changes to it do not reach the cube. Each key is
            // range-checked, a null key fails on unboxing, and a null value is rejected.
            this.blockEntities = new HashMap<>(blockEntities.size());
            blockEntities.forEach((local, data) -> {
                ClientCubeStorage.requireLocal(local);
                this.blockEntities.put(local, Objects.requireNonNull(data, "blockEntity"));
            });
            this.skyLight = copyLight(skyLight);
            this.blockLight = copyLight(blockLight);
        }

        public LevelChunkSection section() {
            return this.section;
        }

        public BlockState blockState(final short packedLocal) {
            ClientCubeStorage.requireLocal(packedLocal);
            // Splits the twelve-bit index into x, y and z through CubePos, then reads from the
            // section.
            return this.section.getBlockState(
                CubePos.localX(packedLocal),
                CubePos.localY(packedLocal),
                CubePos.localZ(packedLocal)
            );
        }

        public FluidState fluidState(final short packedLocal) {
            ClientCubeStorage.requireLocal(packedLocal);
            return this.section.getFluidState(
                CubePos.localX(packedLocal),
                CubePos.localY(packedLocal),
                CubePos.localZ(packedLocal)
            );
        }

        public LevelChunkSection copySectionForMirror() {
            // Returns a fresh object each time, which matters for the identity check in
            // isMirroredIn.
            return this.section.copy();
        }

        public BlockState setBlock(final short packedLocal, final BlockState state) {
            ClientCubeStorage.requireLocal(packedLocal);
            // Writes straight into the stored section and returns the block state it replaced. Any
            // mirror that was already taken does not see the change.
            return this.section.setBlockState(
                CubePos.localX(packedLocal),
                CubePos.localY(packedLocal),
                CubePos.localZ(packedLocal),
                Objects.requireNonNull(state, "state"),
                false
            );
        }

        @Nullable
        public BlockEntitySnapshot blockEntity(final short packedLocal) {
            ClientCubeStorage.requireLocal(packedLocal);
            return this.blockEntities.get(packedLocal);
        }

        public void putBlockEntity(final short packedLocal, final Identifier type, @Nullable final CompoundTag tag) {
            ClientCubeStorage.requireLocal(packedLocal);
            // The snapshot constructor copies the tag, so the caller can keep mutating its own
            // tag.
            this.blockEntities.put(packedLocal, new BlockEntitySnapshot(type, tag));
        }

        public void removeBlockEntity(final short packedLocal) {
            ClientCubeStorage.requireLocal(packedLocal);
            this.blockEntities.remove(packedLocal);
        }

        public Map<Short, BlockEntitySnapshot> blockEntitiesSnapshot() {
            // The map is immutable, and its snapshots copy their tags on read, so callers cannot
            // change stored data through it.
            return Map.copyOf(this.blockEntities);
        }

        public void updateLight(@Nullable final DataLayer skyLight, @Nullable final DataLayer blockLight) {
            // A null argument keeps the current layer, so this method can add or replace light but
            // never clears it.
            if (skyLight != null) {
                this.skyLight = skyLight.copy();
            }
            if (blockLight != null) {
                this.blockLight = blockLight.copy();
            }
        }

        /** Advance this cube's mirror sequence and return the new revision. */
        public long advanceMirrorRevision() {
            // The check comes before the increment so the counter cannot wrap to a negative value.
            // The counter starts at zero, so the first call returns 1.
            if (this.mirrorRevision == Long.MAX_VALUE) {
                throw new IllegalStateException("Client cube mirror revision exhausted");
            }
            return ++this.mirrorRevision;
        }

        public long mirrorRevision() {
            return this.mirrorRevision;
        }

        public boolean hasAuthoritativeSkyLight() {
            return this.skyLight != null;
        }

        public boolean hasAuthoritativeBlockLight() {
            return this.blockLight != null;
        }

        /**
         * This is true only when both layers have been received, either at put or later through
         * updateLight.
         */
        public boolean hasCompleteAuthoritativeLight() {
            return this.skyLight != null && this.blockLight != null;
        }

        @Nullable
        public DataLayer skyLightCopy() {
            // Returns a copy so the caller cannot change the stored layer, or null if none has
            // been received.
            return copyLight(this.skyLight);
        }

        @Nullable
        public DataLayer blockLightCopy() {
            return copyLight(this.blockLight);
        }
    }

    /**
     * The tag is copied on construction and again on every tag() call, so a holder cannot change
     * the stored tag. equals and hashCode still compare the held tags by value.
     */
    public record BlockEntitySnapshot(Identifier type, @Nullable CompoundTag tag) {
        public BlockEntitySnapshot {
            Objects.requireNonNull(type, "type");
            tag = ClientCubeStorage.copyTag(tag);
        }

        @Nullable
        @Override
        public CompoundTag tag() {
            return ClientCubeStorage.copyTag(this.tag);
        }
    }

    private static void requireLocal(final short packedLocal) {
        // Masking reads the short as unsigned before the range check. For example, 0x0FFF (4095)
        // passes, 0x1000 (4096) fails, and a negative short such as -1 becomes 65535 and fails.
        final int unsigned = packedLocal & 0xFFFF;
        if (unsigned > 0xFFF) {
            throw new IllegalArgumentException("Packed cube-local index must fit twelve bits, got " + unsigned);
        }
    }

    @Nullable
    private static DataLayer copyLight(@Nullable final DataLayer light) {
        // A null layer stays null, which hasAuthoritativeSkyLight and hasAuthoritativeBlockLight
        // report as not received.
        return light == null ? null : light.copy();
    }

    @Nullable
    private static CompoundTag copyTag(@Nullable final CompoundTag tag) {
        return tag == null ? null : tag.copy();
    }
}
