/*
 * Before a ProtoChunk stores a non-air block, the index of the section holding the target Y is
 * handed to CanonicalChunkSections.detachIfShared; writes of air skip that call.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProtoChunk.class)
public abstract class ProtoChunkCanonicalDetachMixin {
    /**
     * This runs at HEAD, before the vanilla write into the section, so any detaching is finished
     * ahead of that write.
     */
    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void mc3$detachCanonicalForWrite(
            BlockPos pos,
            BlockState state,
            int flags,
            CallbackInfoReturnable<BlockState> cir
    ) {
        if (!state.isAir()) {
            CanonicalChunkSections.detachIfShared((ChunkAccess) (Object) this, ((ChunkAccess) (Object) this).getSectionIndex(pos.getY()));
        }
    }
}
