/*
 * Adds three mutable fields to each ServerPlayer through the CubeTrackedPlayer interface: a cube
 * tracking view, the last cube centre and the last dimension. Each getter returns null until its
 * setter has been called. The mixin does no checking of its own, so callers are responsible for
 * keeping the three values consistent.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.CubeTrackedPlayer;
import dev.mc3.server.CubeTrackingView;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ServerPlayer.class)
public class ServerPlayerMixin implements CubeTrackedPlayer {
    /**
     * Lives exactly as long as the player object, so the view is dropped with the player.
     */
    @Unique private CubeTrackingView mc3$cubeTrackingView;
    /**
     * Paired with mc3$lastCubeDimension, since a centre alone cannot tell different dimensions
     * apart.
     */
    @Unique private CubePos mc3$lastCubeCenter;
    @Unique private ResourceKey<Level> mc3$lastCubeDimension;

    @Override
    public @Nullable CubeTrackingView mc3$getCubeTrackingView() {
        return mc3$cubeTrackingView;
    }

    @Override
    public void mc3$setCubeTrackingView(CubeTrackingView view) {
        mc3$cubeTrackingView = view;
    }

    @Override
    public @Nullable CubePos mc3$getLastCubeCenter() {
        return mc3$lastCubeCenter;
    }

    @Override
    public void mc3$setLastCubeCenter(CubePos center) {
        mc3$lastCubeCenter = center;
    }

    @Override
    public @Nullable ResourceKey<Level> mc3$getLastCubeDimension() {
        return mc3$lastCubeDimension;
    }

    @Override
    public void mc3$setLastCubeDimension(ResourceKey<Level> dimension) {
        mc3$lastCubeDimension = dimension;
    }
}
