package dev.mc3.compat.sodium.mixin;

import dev.mc3.client.CubicClientState;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Sodium's column-scoped lifecycle hooks ({@code onChunkAdded}/{@code onChunkRemoved}) in cubic levels.
 * Per-section add/remove, driven by {@code onCubeApplied} / {@code onCubeForgot}, is used there instead.
 */
@Mixin(RenderSectionManager.class)
public abstract class RenderSectionManagerBoundsMixin {
    @Shadow
    @Final
    private ClientLevel level;

    @Inject(method = {"onChunkAdded", "onChunkRemoved"}, at = @At("HEAD"), cancellable = true)
    private void mc3$skipCubicColumnSweep(final int x, final int z, final CallbackInfo ci) {
        if (CubicClientState.isCubic(this.level)) {
            ci.cancel();
        }
    }
}
