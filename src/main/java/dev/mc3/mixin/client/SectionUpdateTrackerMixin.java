/*
 * Fits the section update tracker to cubic levels. The constructor hook rewrites the Y bounds
 * passed to RotatingSectionStorage so they follow the vertical view distance. hasAllNeighbors is
 * answered by a cubic check that needs the section's own mirror plus a loaded, lit column for each
 * of its eight horizontal neighbours at the same Y that lies within cube view.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(SectionUpdateTracker.class)
public abstract class SectionUpdateTrackerMixin {

    @ModifyArgs(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/RotatingSectionStorage;<init>(IIILnet/minecraft/client/RotatingSectionStorage$ValueCreator;)V")
    )
    private void mc3$cubicTrackerYWindow(final Args args, final LevelHeightAccessor levelHeightAccessor, final int renderDistance) {
        if (levelHeightAccessor instanceof final ClientLevel level && CubicClientState.isCubic(level)) {
            final int yRadius = CubicClientState.effectiveVerticalViewDistance(level, renderDistance) + 1;
            // Arguments 1 and 2 are the storage's minY and maxY: an effective vertical distance of
            // 8 gives a radius of 9 and bounds -9 to 9, which RotatingSectionStorageMixin's
            // recenter hook replaces once a center is set.
            args.set(1, -yRadius);
            args.set(2, yRadius);
        }
    }

    @Inject(method = "hasAllNeighbors", at = @At("HEAD"), cancellable = true)
    private void mc3$cubicHasAllNeighbors(
            final ClientLevel level,
            final long sectionNode,
            final CallbackInfoReturnable<Boolean> cir
    ) {
        if (!CubicClientState.isCubic(level)) {
            return;
        }
        cir.setReturnValue(this.mc3$hasAllCubicNeighbors(level, sectionNode));
    }

    @Unique
    private boolean mc3$hasAllCubicNeighbors(final ClientLevel level, final long sectionNode) {
        // A section without a client mirror is never ready, whatever its neighbours.
        if (!ClientCubeCache.hasSectionMirror(level, SectionPos.x(sectionNode), SectionPos.y(sectionNode), SectionPos.z(sectionNode))) {
            return false;
        }
        final LevelLightEngine lightEngine = level.getLightEngine();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The section itself is excluded, and neighbours above or below are never checked.
                if (dx == 0 && dz == 0) {
                    continue;
                }
                final long neighbor = SectionPos.offset(sectionNode, dx, 0, dz);
                // Neighbours outside the cube view are skipped so sections at the window edge are
                // not held back by them.
                if (!CubicClientState.isWithinCubeView(level, neighbor)) {
                    continue;
                }
                // With create set to false a missing or not-yet-FULL chunk yields null; either
                // that or an unlit column makes the section wait.
                final ChunkAccess chunk = level.getChunk(SectionPos.x(neighbor), SectionPos.z(neighbor), ChunkStatus.FULL, false);
                if (chunk == null || !lightEngine.lightOnInColumn(SectionPos.getZeroNode(neighbor))) {
                    return false;
                }
            }
        }
        return true;
    }
}
