/*
 * Intercepts client block writes on cubic levels before vanilla setBlock runs. Positions that
 * ClientCubeCache stores outside its section mirror are written into that store, vanilla is
 * skipped, and the result reports whether the state changed. Other positions fall through to
 * vanilla, except unknown ones above or below the level's section range.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelSparseCubeWriteMixin {

    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void mc3$setOffWindowSparseBlock(
            BlockPos pos,
            BlockState state,
            int flags,
            int recursionLeft,
            CallbackInfoReturnable<Boolean> cir
    ) {
        ClientLevel level = (ClientLevel) (Object) this;
        // Non-cubic levels, and positions that match neither case below, return without setting a
        // value, so vanilla setBlock runs.
        if (!CubicClientState.isCubic(level)) {
            return;
        }
        // This check comes first, so a stored block outside the mirror never reaches vanilla, even
        // when it lies outside the section range.
        if (ClientCubeCache.isStoredBlockOutsideMirror(level, pos)) {
            ClientCubeCache.StoredBlockWrite write = ClientCubeCache.writeStoredBlockState(level, pos, state);
            cir.setReturnValue(write.changed());
            return;
        }
        // Example: with a minimum section Y of -4, a block at y = -80 lies in section -5, and if
        // it is unknown it takes the early true return.
        int sectionY = SectionPos.blockToSectionCoord(pos.getY());
        // Unknown blocks outside the level's section range have no backing section;
        // report the write as done without storing anything.
        if (ClientCubeCache.isStoredBlockUnknown(level, pos)
                && (sectionY < level.getMinSectionY() || sectionY > level.getMaxSectionY())) {
            cir.setReturnValue(true);
        }
    }
}
