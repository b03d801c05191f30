/*
 * Adds a nullable snapshot field to Sodium's ChunkRenderContext and implements DirectSkyContext's
 * getter and setter over it. Code that holds the context can attach a direct-sky snapshot and read
 * it back later. The field stays null until the setter is called.
 */
package dev.mc3.compat.sodium.mixin;

import dev.mc3.compat.sodium.SodiumCompat;

import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Sodium-side holder for the context's direct-sky snapshot (captured on the render thread in {@link LevelSliceDirectSkyMixin}). */
@Mixin(ChunkRenderContext.class)
public abstract class ChunkRenderContextDirectSkyMixin implements SodiumCompat.DirectSkyContext {
    @Unique
    private SodiumCompat.@Nullable DirectSkySnapshot mc3$directSky;

    @Override
    public SodiumCompat.@Nullable DirectSkySnapshot mc3$directSky() {
        return this.mc3$directSky;
    }

    @Override
    public void mc3$setDirectSky(final SodiumCompat.@Nullable DirectSkySnapshot snapshot) {
        this.mc3$directSky = snapshot;
    }
}
