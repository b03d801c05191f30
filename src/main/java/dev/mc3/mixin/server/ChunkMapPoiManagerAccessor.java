package dev.mc3.mixin.server;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.entity.ai.village.poi.PoiManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the POI manager held by {@link net.minecraft.server.level.ChunkMap}.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapPoiManagerAccessor {

    @Accessor("poiManager")
    PoiManager mc3$getPoiManager();
}
