/*
 * Encodes a block position as three VarInts in x, y, z order, and read consumes them in that same
 * order, keeping each axis's full int range.
 */
package dev.mc3.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.VarInt;

/**
 * Small coordinate codec for cubic world protocol payloads.
 */
public final class CubicBlockPosCodec {
    private CubicBlockPosCodec() {
    }

    public static BlockPos read(ByteBuf input) {
        // Java evaluates constructor arguments left to right, so the three reads yield x, then y,
        // then z, matching write.
        return new BlockPos(VarInt.read(input), VarInt.read(input), VarInt.read(input));
    }

    public static void write(ByteBuf output, BlockPos pos) {
        VarInt.write(output, pos.getX());
        VarInt.write(output, pos.getY());
        VarInt.write(output, pos.getZ());
    }
}
