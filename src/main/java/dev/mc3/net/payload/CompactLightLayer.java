/*
 * Encodes a light layer for network payloads as absent, as one uniform value from 0 to 15, or as
 * the full nibble array. from() classifies a vanilla DataLayer, write() emits a one-byte tag and
 * then the array only for packed layers, and read() reverses this. Absent and uniform results are
 * shared cached instances. toDataLayer and toLegacyBytes rebuild vanilla forms and clone packed
 * data so callers never share the stored array.
 */
package dev.mc3.net.payload;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/**
 * Compact representation of a vanilla light layer: absent, uniform, or a full 2,048-byte
 * nibble array.
 */
public final class CompactLightLayer {
    private static final int ABSENT_TAG = 0;
    /**
     * Uniform values map to tags as value + 1, so value 7 is written as tag 8 and read back as 8 -
     * 1 = 7.
     */
    private static final int FIRST_UNIFORM_TAG = 1;
    private static final int LAST_UNIFORM_TAG = 16;
    private static final int PACKED_TAG = 17;
    private static final CompactLightLayer ABSENT = new CompactLightLayer(Kind.ABSENT, 0, null);
    /**
     * Holds one cached instance per light value, indexed by that value, so uniform() never
     * allocates.
     */
    private static final CompactLightLayer[] UNIFORM = new CompactLightLayer[16];

    static {
        for (int value = 0; value < UNIFORM.length; value++) {
            UNIFORM[value] = new CompactLightLayer(Kind.UNIFORM, value, null);
        }
    }

    private final Kind kind;
    private final int uniformValue;
    private final byte @Nullable [] packed;

    private CompactLightLayer(Kind kind, int uniformValue, byte @Nullable [] packed) {
        this.kind = kind;
        this.uniformValue = uniformValue;
        this.packed = packed;
    }

    public static CompactLightLayer absent() {
        return ABSENT;
    }

    public static CompactLightLayer uniform(int value) {
        if (value < 0 || value > 15) {
            throw new IllegalArgumentException("Light value must be in 0..15, got " + value);
        }
        return UNIFORM[value];
    }

    public static CompactLightLayer packed(byte[] data) {
        return packed(data, false);
    }

    public static CompactLightLayer from(@Nullable DataLayer layer) {
        if (layer == null) {
            return absent();
        }
        if (layer.isDefinitelyHomogenous()) {
            // A homogeneous layer is matched against each value in turn; if none matches, the byte
            // comparison below still runs.
            for (int value = 0; value <= 15; value++) {
                if (layer.isDefinitelyFilledWith(value)) {
                    return uniform(value);
                }
            }
        }

        // Catch uniform layers the checks above miss by comparing the raw nibble bytes.
        byte[] data = layer.copy().getData();
        // Each byte holds two nibbles, so a uniform layer repeats one byte whose halves match. For
        // example, 0x77 in every byte yields uniform 7, while 0x70 fails the nibble check.
        int first = data[0] & 0xFF;
        if ((first & 0x0F) == (first >>> 4) && allBytesEqual(data, (byte) first)) {
            return uniform(first & 0x0F);
        }
        // The copied array is private to this method, so it is stored without cloning again.
        return packed(data, true);
    }

    public static CompactLightLayer read(FriendlyByteBuf buffer) {
        int tag = buffer.readUnsignedByte();
        if (tag == ABSENT_TAG) {
            return absent();
        }
        if (tag >= FIRST_UNIFORM_TAG && tag <= LAST_UNIFORM_TAG) {
            return uniform(tag - FIRST_UNIFORM_TAG);
        }
        if (tag == PACKED_TAG) {
            // Packed data has no length prefix: exactly DataLayer.SIZE bytes follow the tag,
            // matching write().
            byte[] data = new byte[DataLayer.SIZE];
            buffer.readBytes(data);
            return packed(data, true);
        }
        throw new IllegalArgumentException("Unknown compact light layer tag " + tag);
    }

    public void write(FriendlyByteBuf buffer) {
        switch (kind) {
            case ABSENT -> buffer.writeByte(ABSENT_TAG);
            case UNIFORM -> buffer.writeByte(FIRST_UNIFORM_TAG + uniformValue);
            case PACKED -> {
                buffer.writeByte(PACKED_TAG);
                buffer.writeBytes(packed);
            }
        }
    }

    public Kind kind() {
        return kind;
    }

    /** The common light value, valid only when {@link #kind()} is {@link Kind#UNIFORM}. */
    public int uniformValue() {
        // Absent and packed layers store 0 here, so returning it would hide the wrong kind.
        if (kind != Kind.UNIFORM) {
            throw new IllegalStateException("Light layer is " + kind + ", not uniform");
        }
        return uniformValue;
    }

    public @Nullable DataLayer toDataLayer() {
        return switch (kind) {
            case ABSENT -> null;
            case UNIFORM -> new DataLayer(uniformValue);
            case PACKED -> new DataLayer(packed.clone());
        };
    }

    /**
     * Reconstructs vanilla's optional byte-array representation.
     * Absent is null; other kinds always contain a full 2,048-byte array.
     */
    public byte @Nullable [] toLegacyBytes() {
        return switch (kind) {
            case ABSENT -> null;
            case UNIFORM -> {
                byte[] data = new byte[DataLayer.SIZE];
                // A new array is already zeroed, so value 0 needs no fill.
                if (uniformValue != 0) {
                    // Both nibbles get the value, so 5 becomes 0x55.
                    byte packedValue = (byte) (uniformValue | uniformValue << 4);
                    Arrays.fill(data, packedValue);
                }
                yield data;
            }
            case PACKED -> packed.clone();
        };
    }

    public int encodedSize() {
        // Matches write(): one tag byte, plus the array for packed layers only.
        return kind == Kind.PACKED ? 1 + DataLayer.SIZE : 1;
    }

    /** Number of data bytes in the legacy form; zero when absent. */
    public int legacyDataSize() {
        return kind == Kind.ABSENT ? 0 : DataLayer.SIZE;
    }

    /**
     * When trusted is true the caller hands over the array, so it is kept as is; the public
     * packed(byte[]) passes false so later changes to the caller's array cannot reach this
     * instance.
     */
    private static CompactLightLayer packed(byte[] data, boolean trusted) {
        if (data.length != DataLayer.SIZE) {
            throw new IllegalArgumentException("Packed light layer must be "
                + DataLayer.SIZE + " bytes, got " + data.length);
        }
        return new CompactLightLayer(Kind.PACKED, 0, trusted ? data : data.clone());
    }

    private static boolean allBytesEqual(byte[] data, byte expected) {
        // Index 0 is skipped because the only caller passes data[0] as the expected byte.
        for (int index = 1; index < data.length; index++) {
            if (data[index] != expected) {
                return false;
            }
        }
        return true;
    }

    public enum Kind {
        ABSENT,
        UNIFORM,
        PACKED
    }
}
