package dev.mc3.mixin.server;

import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Detaches the target section from the canonical registry before
 * {@code LevelChunk.setBlockState} writes into it, so a write never lands in a section shared with
 * other columns.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkCanonicalDetachMixin {

    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void mc3$detachCanonicalForWrite(BlockPos pos, BlockState state, int flags,
                                             CallbackInfoReturnable<BlockState> cir) {
        ChunkAccess self = (ChunkAccess) (Object) this;
        // Always detach, independent of the incoming state.
        CanonicalChunkSections.detachIfShared(self, self.getSectionIndex(pos.getY()));
    }
}
