/*
 * Adapts section occlusion traversal to cubic levels. Inside getRelativeFrom the view-distance
 * limit becomes the vertical storage radius, and a full traversal update is abandoned when the
 * camera has no render section in the view area; non-cubic levels keep vanilla behaviour in both
 * hooks.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.CubicClientState;

import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SectionOcclusionGraph.class)
public abstract class SectionOcclusionGraphMixin {

    @Shadow private @Nullable ViewArea viewArea;

    @Shadow public abstract void invalidate();

    @Redirect(
            method = "getRelativeFrom",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ViewArea;getViewDistance()I")
    )
    private int mc3$cubicVerticalTraversalDistance(final ViewArea viewArea) {
        final int horizontalViewDistance = viewArea.getViewDistance();
        final ClientLevel level = Minecraft.getInstance().level;
        if (!CubicClientState.isCubic(level)) {
            return horizontalViewDistance;
        }
        // The +1 matches the radius SectionUpdateTrackerMixin gives its storage window, so an
        // effective vertical distance of 8 yields 9.
        final int verticalStorageRadius = CubicClientState.effectiveVerticalViewDistance(level, horizontalViewDistance) + 1;
        return verticalStorageRadius;
    }

    @Inject(method = "initializeQueueForFullUpdate", at = @At("HEAD"), cancellable = true)
    private void mc3$cubicCameraOutsideGuard(
            final BlockPos cameraPosition,
            final Queue<SectionOcclusionGraph.Node> queue,
            final CallbackInfo ci
    ) {
        if (!CubicClientState.isCubic(Minecraft.getInstance().level)) {
            return;
        }
        // Camera is outside the storage window: request a rebuild instead of traversing
        if (this.viewArea == null || this.viewArea.getRenderSectionAt(cameraPosition) == null) {
            final Minecraft minecraft = Minecraft.getInstance();
            // invalidate runs on the client thread: directly when already there, otherwise queued
            // through execute.
            if (minecraft.isSameThread()) {
                this.invalidate();
            } else {
                minecraft.execute(this::invalidate);
            }
            // Cancelling leaves the queue as passed in, with nothing seeded.
            ci.cancel();
        }
    }
}
