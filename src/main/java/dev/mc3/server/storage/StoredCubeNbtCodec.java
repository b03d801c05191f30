/*
 * Converts a stored cube to a versioned NBT compound and back, checking each field on read. encode
 * writes each field under a fixed key. Light arrays are written only when present, and block
 * entities and ticks go into lists whose entries split the packed cube-local position into three
 * ints. decode checks the schema version first, then the position, section bytes and status, then
 * builds a StoredCube from the decoded parts. Missing, wrongly typed or out-of-range fields
 * surface as an IOException prefixed "Malformed stored cube". The class keeps no mutable state.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.TickPriority;

import org.jetbrains.annotations.Nullable;

/**
 * Versioned NBT envelope for one generated cube.
 */
public final class StoredCubeNbtCodec {
    /**
     * Version that encode always writes; decode accepts this and the legacy version and rejects
     * any other.
     */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Version 1 data has no terrain provenance compound, so decode supplies
     * CubeTerrainProvenance.legacyUnknown() instead of reading the tag.
     */
    private static final int LEGACY_SCHEMA_VERSION = 1;
    /**
     * The list-size caps are checked before any entry is decoded, so an oversized list is rejected
     * before its result list is allocated.
     */
    private static final int MAX_BLOCK_ENTITIES = 4096;
    /**
     * Applied to block ticks and fluid ticks separately, so one cube may carry up to 2,000,000
     * ticks in total.
     */
    private static final int MAX_TICKS_PER_KIND = 1_000_000;

    /**
     * These key strings are the stored format; decode requires the same names, so renaming one
     * makes previously written cubes fail to decode.
     */
    private static final String VERSION_TAG = "schema_version";
    private static final String X_TAG = "x";
    private static final String Y_TAG = "y";
    private static final String Z_TAG = "z";
    private static final String SECTION_TAG = "section";
    private static final String POST_PROCESSING_TAG = "post_processing";
    private static final String SKY_LIGHT_TAG = "sky_light";
    private static final String BLOCK_LIGHT_TAG = "block_light";
    private static final String BLOCK_ENTITIES_TAG = "block_entities";
    private static final String BLOCK_TICKS_TAG = "block_ticks";
    private static final String FLUID_TICKS_TAG = "fluid_ticks";
    private static final String STATUS_TAG = "status";
    private static final String TERRAIN_PROVENANCE_TAG = "terrain_provenance";
    private static final String PROVENANCE_KIND_TAG = "kind";
    private static final String GENERATION_FINGERPRINT_TAG = "generation_fingerprint";
    private static final String DIRTY_TAG = "dirty";
    private static final String INHABITED_TIME_TAG = "inhabited_time";
    private static final String LAST_UPDATE_TAG = "last_update";

    /**
     * Keys inside each block-entity or tick entry; the type and local_* keys are shared by both
     * kinds of entry.
     */
    private static final String TYPE_TAG = "type";
    private static final String LOCAL_X_TAG = "local_x";
    private static final String LOCAL_Y_TAG = "local_y";
    private static final String LOCAL_Z_TAG = "local_z";
    private static final String DATA_TAG = "data";
    private static final String TRIGGER_TICK_TAG = "trigger_tick";
    private static final String PRIORITY_TAG = "priority";
    private static final String SUB_TICK_ORDER_TAG = "sub_tick_order";

    /**
     * A null sky or block light array is left out entirely, and decodeLight turns an absent key
     * back into null, so null round-trips.
     */
    public CompoundTag encode(StoredCube cube) {
        CompoundTag root = new CompoundTag();
        root.putInt(VERSION_TAG, SCHEMA_VERSION);
        root.putInt(X_TAG, cube.position().x());
        root.putInt(Y_TAG, cube.position().y());
        root.putInt(Z_TAG, cube.position().z());
        root.putByteArray(SECTION_TAG, cube.sectionPayload());
        // Offsets are widened unsigned, so a short holding 4095 is written as 4095. encode does
        // not range-check them, but decode accepts only 0..4095.
        root.putIntArray(POST_PROCESSING_TAG, encodePostProcessing(cube.postProcessing()));
        byte[] skyLight = cube.skyLight();
        if (skyLight != null) {
            root.putByteArray(SKY_LIGHT_TAG, skyLight);
        }
        byte[] blockLight = cube.blockLight();
        if (blockLight != null) {
            root.putByteArray(BLOCK_LIGHT_TAG, blockLight);
        }
        root.put(BLOCK_ENTITIES_TAG, encodeBlockEntities(cube.blockEntities()));
        root.put(BLOCK_TICKS_TAG, encodeTicks(cube.blockTicks()));
        root.put(FLUID_TICKS_TAG, encodeTicks(cube.fluidTicks()));
        // decode reads this name back as an identifier and requires it to be a key of the
        // chunk-status registry.
        root.putString(STATUS_TAG, cube.status().getName());
        root.put(TERRAIN_PROVENANCE_TAG, encodeTerrainProvenance(cube.terrainProvenance()));
        root.putBoolean(DIRTY_TAG, cube.dirty());
        root.putLong(INHABITED_TIME_TAG, cube.inhabitedTime());
        root.putLong(LAST_UPDATE_TAG, cube.lastUpdate());
        return root;
    }

    /**
     * Checks run in order: the version first, so unsupported data fails before any other field is
     * read, then position, section and status.
     */
    public StoredCube decode(CompoundTag root) throws IOException {
        int version = requireInt(root, VERSION_TAG);
        if (version != LEGACY_SCHEMA_VERSION && version != SCHEMA_VERSION) {
            throw malformed("Unsupported cube schema version " + version + "; expected 1 or 2");
        }
        CubePos position;
        try {
            // The catch shows CubePos.of signals out-of-range coordinates with
            // IllegalArgumentException, which is rethrown as a malformed-cube IOException.
            position = CubePos.of(requireInt(root, X_TAG), requireInt(root, Y_TAG), requireInt(root, Z_TAG));
        } catch (IllegalArgumentException exception) {
            throw malformed("Cube coordinate is outside the full world boundary", exception);
        }

        // The section payload is passed on as stored; its contents are not checked here.
        byte[] section = root.getByteArray(SECTION_TAG)
                .orElseThrow(() -> malformed("Missing or invalid byte array '" + SECTION_TAG + "'"));
        String statusName = requireString(root, STATUS_TAG);
        // tryParse returns null for bad syntax, and containsKey rejects well-formed ids that are
        // not registered, so getValue below only sees a registered key.
        Identifier statusId = Identifier.tryParse(statusName);
        if (statusId == null || !BuiltInRegistries.CHUNK_STATUS.containsKey(statusId)) {
            throw malformed("Unknown chunk status in '" + STATUS_TAG + "': " + statusName);
        }

        @SuppressWarnings("deprecation")
        ChunkStatus status = BuiltInRegistries.CHUNK_STATUS.getValue(statusId);
        // Arguments are evaluated left to right, so the first bad field decides the error. Helper
        // IOExceptions pass through unchanged. The catch wraps IllegalArgumentException or
        // NullPointerException from argument evaluation or the StoredCube constructor, adding the
        // cube position to the message.
        try {
            return new StoredCube(
                    position,
                    section,
                    decodePostProcessing(root),
                    decodeLight(root, SKY_LIGHT_TAG),
                    decodeLight(root, BLOCK_LIGHT_TAG),
                    decodeBlockEntities(requireList(root, BLOCK_ENTITIES_TAG)),
                    decodeTicks(requireList(root, BLOCK_TICKS_TAG), BLOCK_TICKS_TAG),
                    decodeTicks(requireList(root, FLUID_TICKS_TAG), FLUID_TICKS_TAG),
                    status,
                    version == LEGACY_SCHEMA_VERSION
                            ? CubeTerrainProvenance.legacyUnknown()
                            : decodeTerrainProvenance(root),
                    requireBoolean(root, DIRTY_TAG),
                    requireLong(root, INHABITED_TIME_TAG),
                    requireLong(root, LAST_UPDATE_TAG));
        } catch (IllegalArgumentException | NullPointerException exception) {
            throw malformed("Invalid cube data at " + position, exception);
        }
    }

    /**
     * The fingerprint key is written only when a fingerprint is present; decodeTerrainProvenance
     * maps its absence to null.
     */
    private static CompoundTag encodeTerrainProvenance(CubeTerrainProvenance provenance) {
        CompoundTag encoded = new CompoundTag();
        encoded.putString(PROVENANCE_KIND_TAG, provenance.kind().serializedName());
        provenance.fingerprint().ifPresent(fingerprint ->
                encoded.putString(GENERATION_FINGERPRINT_TAG, fingerprint));
        return encoded;
    }

    /**
     * Reads the nested compound, maps the kind through its serialized name and rejects unknown
     * kinds. It then reads the optional fingerprint.
     */
    private static CubeTerrainProvenance decodeTerrainProvenance(CompoundTag root)
            throws IOException {
        CompoundTag encoded = root.getCompound(TERRAIN_PROVENANCE_TAG)
                .orElseThrow(() -> malformed("Missing or invalid compound '" + TERRAIN_PROVENANCE_TAG + "'"));
        String kindName = requireString(encoded, PROVENANCE_KIND_TAG);
        CubeTerrainProvenance.Kind kind = CubeTerrainProvenance.Kind.fromSerializedName(kindName)
                .orElseThrow(() -> malformed("Unknown terrain provenance kind in '"
                        + PROVENANCE_KIND_TAG + "': " + kindName));
        // A fingerprint key holding a non-string value is an error rather than being treated as
        // absent.
        @Nullable String fingerprint = encoded.contains(GENERATION_FINGERPRINT_TAG)
                ? requireString(encoded, GENERATION_FINGERPRINT_TAG) : null;
        try {
            // An IllegalArgumentException from the constructor, such as a rejected
            // kind/fingerprint combination, is rethrown as malformed data.
            return new CubeTerrainProvenance(kind, fingerprint);
        } catch (IllegalArgumentException exception) {
            throw malformed("Invalid terrain provenance", exception);
        }
    }

    /**
     * An absent key gives null, meaning no light data. A present value must be a byte array of
     * exactly DataLayer.SIZE bytes or decoding fails.
     */
    @Nullable
    private static byte[] decodeLight(CompoundTag root, String name) throws IOException {
        if (!root.contains(name)) {
            return null;
        }
        byte[] light = root.getByteArray(name)
                .orElseThrow(() -> malformed("Invalid light byte array '" + name + "'"));
        if (light.length != DataLayer.SIZE) {
            throw malformed("Light byte array '" + name + "' must contain exactly "
                    + DataLayer.SIZE + " bytes, got " + light.length);
        }
        return light;
    }

    /**
     * Each short becomes an int from 0 to 65535 because NBT has no short array type used here.
     */
    private static int[] encodePostProcessing(short[] offsets) {
        int[] result = new int[offsets.length];
        for (int index = 0; index < offsets.length; index++) {
            result[index] = Short.toUnsignedInt(offsets[index]);
        }
        return result;
    }

    /**
     * Allows at most 4096 offsets, one per block of a 16x16x16 cube, each from 0 to 4095. Every
     * such value fits the short cast unchanged: 4095 becomes 4095, while 4096 or -1 is rejected.
     */
    private static short[] decodePostProcessing(CompoundTag root) throws IOException {
        int[] encoded = root.getIntArray(POST_PROCESSING_TAG)
                .orElseThrow(() -> malformed("Missing or invalid integer array '"
                        + POST_PROCESSING_TAG + "'"));
        if (encoded.length > 4096) {
            throw malformed("Cube contains more than " + 4096
                    + " post-processing offsets");
        }
        short[] result = new short[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            int offset = encoded[index];
            if (offset < 0 || offset > 4095) {
                throw malformed("Post-processing offset uses more than 12 bits at index "
                        + index + ": " + offset);
            }
            result[index] = (short) offset;
        }
        return result;
    }

    /**
     * Each entry starts as the local-position compound and then gains the type id and the block
     * entity's data compound.
     */
    private static ListTag encodeBlockEntities(List<StoredBlockEntity> blockEntities) {
        ListTag encoded = new ListTag();
        for (StoredBlockEntity blockEntity : blockEntities) {
            CompoundTag entry = encodeLocalPosition(blockEntity.localPosition());
            entry.putString(TYPE_TAG, blockEntity.type().toString());
            entry.put(DATA_TAG, blockEntity.data());
            encoded.add(entry);
        }
        return encoded;
    }

    /**
     * Rejects lists over MAX_BLOCK_ENTITIES before reading entries. An entry must be a compound
     * with a valid local position, a parseable type id and a data compound. The result is an
     * unmodifiable copy.
     */
    private static List<StoredBlockEntity> decodeBlockEntities(ListTag encoded) throws IOException {
        if (encoded.size() > MAX_BLOCK_ENTITIES) {
            throw malformed("Cube contains more than " + MAX_BLOCK_ENTITIES + " block entities");
        }
        List<StoredBlockEntity> result = new ArrayList<>(encoded.size());
        for (int index = 0; index < encoded.size(); index++) {
            // The lambda below needs an effectively final copy, because index changes each
            // iteration.
            int currentIndex = index;
            CompoundTag entry = requireCompound(encoded, index, BLOCK_ENTITIES_TAG);
            result.add(new StoredBlockEntity(
                    decodeLocalPosition(entry),
                    requireIdentifier(entry, TYPE_TAG),
                    entry.getCompound(DATA_TAG).orElseThrow(() ->
                            malformed("Missing block-entity compound '" + DATA_TAG + "' at index "
                                    + currentIndex))));
        }
        return List.copyOf(result);
    }

    /**
     * Priority is stored as its integer value and is mapped back by scanning TickPriority.values()
     * in decode.
     */
    private static ListTag encodeTicks(List<StoredTick> ticks) {
        ListTag encoded = new ListTag();
        for (StoredTick tick : ticks) {
            CompoundTag entry = encodeLocalPosition(tick.localPosition());
            entry.putString(TYPE_TAG, tick.type().toString());
            entry.putLong(TRIGGER_TICK_TAG, tick.triggerTick());
            entry.putInt(PRIORITY_TAG, tick.priority().getValue());
            entry.putLong(SUB_TICK_ORDER_TAG, tick.subTickOrder());
            encoded.add(entry);
        }
        return encoded;
    }

    /**
     * listName only labels error messages so block and fluid tick failures can be told apart.
     */
    private static List<StoredTick> decodeTicks(ListTag encoded, String listName) throws IOException {
        if (encoded.size() > MAX_TICKS_PER_KIND) {
            throw malformed("Cube contains more than " + MAX_TICKS_PER_KIND + " entries in '"
                    + listName + "'");
        }
        List<StoredTick> result = new ArrayList<>(encoded.size());
        for (int index = 0; index < encoded.size(); index++) {
            CompoundTag entry = requireCompound(encoded, index, listName);
            // Priority is validated before the other fields, so an unknown priority is reported
            // even if later keys are also missing.
            int priorityValue = requireInt(entry, PRIORITY_TAG);
            TickPriority priority = priority(priorityValue);
            if (priority == null) {
                throw malformed("Invalid tick priority " + priorityValue + " at index " + index
                        + " in '" + listName + "'");
            }
            result.add(new StoredTick(
                    requireIdentifier(entry, TYPE_TAG),
                    decodeLocalPosition(entry),
                    requireLong(entry, TRIGGER_TICK_TAG),
                    priority,
                    requireLong(entry, SUB_TICK_ORDER_TAG)));
        }
        return List.copyOf(result);
    }

    /**
     * Splits the packed short into three separate ints; decodeLocalPosition reverses this with
     * CubePos.packLocal.
     */
    private static CompoundTag encodeLocalPosition(short localPosition) {
        CompoundTag result = new CompoundTag();
        result.putInt(LOCAL_X_TAG, CubePos.localX(localPosition));
        result.putInt(LOCAL_Y_TAG, CubePos.localY(localPosition));
        result.putInt(LOCAL_Z_TAG, CubePos.localZ(localPosition));
        return result;
    }

    private static short decodeLocalPosition(CompoundTag tag) throws IOException {
        try {
            return CubePos.packLocal(
                    requireInt(tag, LOCAL_X_TAG),
                    requireInt(tag, LOCAL_Y_TAG),
                    requireInt(tag, LOCAL_Z_TAG));
        } catch (IllegalArgumentException exception) {
            // packLocal signals a coordinate outside 0..15 with IllegalArgumentException, which
            // becomes a malformed-cube IOException here.
            throw malformed("Cube-local position is outside 0..15", exception);
        }
    }

    /**
     * Linear scan over all priorities. It returns null when none has the value, and decodeTicks
     * turns that null into an error.
     */
    private static TickPriority priority(int value) {
        for (TickPriority candidate : TickPriority.values()) {
            if (candidate.getValue() == value) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A missing or non-string value fails in requireString, and an unparseable string fails here,
     * naming the key and value.
     */
    private static Identifier requireIdentifier(CompoundTag tag, String name) throws IOException {
        String value = requireString(tag, name);
        Identifier identifier = Identifier.tryParse(value);
        if (identifier == null) {
            throw malformed("Invalid identifier in '" + name + "': " + value);
        }
        return identifier;
    }

    /**
     * The typed getters return an empty Optional when the key is missing or holds another tag
     * type. These require* helpers turn that empty result into an IOException naming the key.
     */
    private static int requireInt(CompoundTag tag, String name) throws IOException {
        return tag.getInt(name).orElseThrow(() -> malformed("Missing or invalid integer '" + name + "'"));
    }

    private static long requireLong(CompoundTag tag, String name) throws IOException {
        return tag.getLong(name).orElseThrow(() -> malformed("Missing or invalid long '" + name + "'"));
    }

    private static boolean requireBoolean(CompoundTag tag, String name) throws IOException {
        return tag.getBoolean(name).orElseThrow(() -> malformed("Missing or invalid boolean '" + name + "'"));
    }

    private static String requireString(CompoundTag tag, String name) throws IOException {
        return tag.getString(name).orElseThrow(() -> malformed("Missing or invalid string '" + name + "'"));
    }

    private static ListTag requireList(CompoundTag tag, String name) throws IOException {
        return tag.getList(name).orElseThrow(() -> malformed("Missing or invalid list '" + name + "'"));
    }

    /**
     * An index holding a non-compound tag fails with the list name and index in the message.
     */
    private static CompoundTag requireCompound(ListTag list, int index, String listName) throws IOException {
        return list.getCompound(index)
                .orElseThrow(() -> malformed("Non-compound entry at index " + index
                        + " in '" + listName + "'"));
    }

    /**
     * Returns the exception instead of throwing it, so it can serve both as an orElseThrow
     * supplier and after an explicit throw.
     */
    private static IOException malformed(String message) {
        return new IOException("Malformed stored cube: " + message);
    }

    private static IOException malformed(String message, Throwable cause) {
        return new IOException("Malformed stored cube: " + message, cause);
    }

}
