/*
 * Exposes a chunk getter and a layer light section storage, each through its own accessor, for
 * implementing objects.
 */
package dev.mc3.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

public interface LightEngineFieldAccess {
    LightChunkGetter mc3$chunkSource();
    LayerLightSectionStorage<?> mc3$lightStorage();
}
