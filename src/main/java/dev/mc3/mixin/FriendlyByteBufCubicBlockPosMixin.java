/*
 * Replaces FriendlyByteBuf's static block-position read and write with CubicBlockPosCodec, so each
 * position passed through these two methods uses that codec's layout; reading and writing must
 * stay symmetric.
 */
package dev.mc3.mixin;

import dev.mc3.net.CubicBlockPosCodec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(FriendlyByteBuf.class)
public abstract class FriendlyByteBufCubicBlockPosMixin {
    @Overwrite
    public static BlockPos readBlockPos(ByteBuf input) {
        return CubicBlockPosCodec.read(input);
    }

    @Overwrite
    public static void writeBlockPos(ByteBuf output, BlockPos pos) {
        CubicBlockPosCodec.write(output, pos);
    }
}
