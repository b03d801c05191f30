/*
 * Encodes block positions as longs for light propagation, using either its own layout or vanilla
 * BlockPos packing depending on a cubic flag that each flag-taking method receives. pack and the
 * three unpack methods define the cubic layout, and the flag-taking methods dispatch between it
 * and the matching vanilla BlockPos or SectionPos call. A value must be read with the same flag it
 * was written with, since the two layouts place fields differently.
 */
package dev.mc3.lighting;

import it.unimi.dsi.fastutil.longs.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;

/**
 * Packs 3D block positions into a primitive long: 24 bits X, 16 bits Y, 24 bits Z.
 */
public final class CubicLightNodes {
    public static final int HORIZONTAL_BITS = 24;
    public static final int Y_BITS = 16;
    /**
     * X and Z span ±8388607; the minimum is the negated maximum, one above the field's lowest
     * value.
     */
    public static final int MAX_HORIZONTAL = (1 << (HORIZONTAL_BITS - 1)) - 1;
    public static final int MIN_HORIZONTAL = -MAX_HORIZONTAL;
    public static final int MIN_Y = -(1 << (Y_BITS - 1));
    public static final int MAX_Y = (1 << (Y_BITS - 1)) - 1;

    private static final long HORIZONTAL_MASK = (1L << HORIZONTAL_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;

    private static final int Y_SHIFT = HORIZONTAL_BITS;
    private static final int X_SHIFT = HORIZONTAL_BITS + Y_BITS;

    /**
     * Selects the low four bits of the Y field, the block's Y within its 16-tall section.
     */
    private static final long LOCAL_Y_MASK = 0xFL << Y_SHIFT;

    private CubicLightNodes() {
    }

    /**
     * X sits in bits 40-63, Y in 24-39 and Z in 0-23; each coordinate is masked to its field
     * width, so out-of-range values wrap rather than spill into a neighbouring field.
     */
    public static long pack(final int blockX, final int blockY, final int blockZ) {
        return ((long) blockX & HORIZONTAL_MASK) << X_SHIFT
            | ((long) blockY & Y_MASK) << Y_SHIFT
            | ((long) blockZ & HORIZONTAL_MASK);
    }

    public static int unpackX(final long value) {
        // The arithmetic shift sign-extends the top 24 bits, so a packed X of -1 reads back as -1.
        return (int) (value >> X_SHIFT);
    }

    public static int unpackY(final long value) {
        // Shifting left by 24 lifts the Y field to the top 16 bits, and the arithmetic shift right
        // by 48 brings it back sign-extended.
        return (int) (value << (64 - Y_SHIFT - Y_BITS) >> (64 - Y_BITS));
    }

    public static int unpackZ(final long value) {
        return (int) (value << (64 - HORIZONTAL_BITS) >> (64 - HORIZONTAL_BITS));
    }

    public static long packOffset(final long value, final int stepX, final int stepY, final int stepZ) {
        // Stepping past a field's range wraps: an X of 8388607 plus one reads back as -8388608.
        return pack(unpackX(value) + stepX, unpackY(value) + stepY, unpackZ(value) + stepZ);
    }

    /** Clears the in-section Y bits of a {@link #pack packed} node, like {@link BlockPos#getFlatIndex} does for vanilla positions. */
    public static long flattenNodeY(final long packed) {
        // Y 37 becomes 32 and Y -3 becomes -16, its section base, since clearing low bits of a
        // two's complement value rounds down.
        return packed & ~LOCAL_Y_MASK;
    }

    public static long asLong(final boolean cubic, final int x, final int y, final int z) {
        return cubic ? pack(x, y, z) : BlockPos.asLong(x, y, z);
    }

    public static long asLong(final boolean cubic, final BlockPos pos) {
        return cubic ? pack(pos.getX(), pos.getY(), pos.getZ()) : pos.asLong();
    }

    public static int getX(final boolean cubic, final long value) {
        return cubic ? unpackX(value) : BlockPos.getX(value);
    }

    public static int getY(final boolean cubic, final long value) {
        return cubic ? unpackY(value) : BlockPos.getY(value);
    }

    public static int getZ(final boolean cubic, final long value) {
        return cubic ? unpackZ(value) : BlockPos.getZ(value);
    }

    public static long offset(final boolean cubic, final long value, final Direction direction) {
        return cubic
            ? packOffset(value, direction.getStepX(), direction.getStepY(), direction.getStepZ())
            : BlockPos.offset(value, direction);
    }

    public static long blockToSection(final boolean cubic, final long blockValue) {
        return cubic
            ? SectionPos.asLong(
            SectionPos.blockToSectionCoord(unpackX(blockValue)),
            SectionPos.blockToSectionCoord(unpackY(blockValue)),
            SectionPos.blockToSectionCoord(unpackZ(blockValue))
        )
            : SectionPos.blockToSection(blockValue);
    }

    public static long getFlatIndex(final boolean cubic, final long value) {
        return cubic ? flattenNodeY(value) : BlockPos.getFlatIndex(value);
    }

    public static BlockPos.MutableBlockPos set(final boolean cubic, final BlockPos.MutableBlockPos pos, final long value) {
        return cubic ? pos.set(unpackX(value), unpackY(value), unpackZ(value)) : pos.set(value);
    }

    public static void aroundAndAtBlockPos(final boolean cubic, final long value, final LongConsumer consumer) {
        if (cubic) {
            // Cubic values are unpacked first so the vanilla overload works from plain coordinates
            // instead of decoding the cubic layout as a vanilla long.
            SectionPos.aroundAndAtBlockPos(unpackX(value), unpackY(value), unpackZ(value), consumer);
        } else {
            SectionPos.aroundAndAtBlockPos(value, consumer);
        }
    }
}
