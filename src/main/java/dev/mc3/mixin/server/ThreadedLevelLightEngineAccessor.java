/*
 * Exposes the light engine's updateChunkStatus under the name mc3$resetChunkStatus, for callers
 * outside the class.
 */
package dev.mc3.mixin.server;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ThreadedLevelLightEngine.class)
public interface ThreadedLevelLightEngineAccessor {
    @Invoker("updateChunkStatus")
    void mc3$resetChunkStatus(ChunkPos chunkPos);
}
