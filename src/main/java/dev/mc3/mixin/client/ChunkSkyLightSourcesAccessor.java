/*
 * Exposes the private heightmap BitStorage and minY field of ChunkSkyLightSources through prefixed
 * getters, so other code can read both values directly.
 */
package dev.mc3.mixin.client;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkSkyLightSources.class)
public interface ChunkSkyLightSourcesAccessor {
    @Accessor("heightmap")
    BitStorage mc3$getHeightmap();

    @Accessor("minY")
    int mc3$getStorageMinY();
}
