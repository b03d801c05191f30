/*
 * State that a player object exposes for cube tracking: its tracking view, last center cube and
 * last dimension, each getter possibly null.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface CubeTrackedPlayer {
    @Nullable CubeTrackingView mc3$getCubeTrackingView();

    void mc3$setCubeTrackingView(CubeTrackingView view);

    @Nullable CubePos mc3$getLastCubeCenter();

    void mc3$setLastCubeCenter(CubePos center);

    @Nullable ResourceKey<Level> mc3$getLastCubeDimension();

    void mc3$setLastCubeDimension(ResourceKey<Level> dimension);
}
