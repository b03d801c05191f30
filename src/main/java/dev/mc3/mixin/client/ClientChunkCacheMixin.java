/*
 * Wraps the client chunk cache's call that decodes chunk packet data into a LevelChunk. On cubic
 * levels it skips that decode when the packet is an empty shell, meaning there are no readable
 * payload bytes and no heightmaps.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.CubicClientState;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {
    @Shadow @Final private ClientLevel level;

    @Redirect(method = "replaceWithPacketData", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunk;replaceWithPacketData(Lnet/minecraft/network/FriendlyByteBuf;Ljava/util/Map;Ljava/util/function/Consumer;)V"))
    private void mc3$skipEmptyShellDecode(
            LevelChunk chunk,
            FriendlyByteBuf buffer,
            Map<Heightmap.Types, long[]> heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities
    ) {
        // All three conditions must hold: any payload byte or any heightmap sends the call to
        // vanilla decoding, and non-cubic levels are never skipped. When the decode is skipped,
        // the block-entity consumer is not invoked and the chunk keeps its current contents.
        if (CubicClientState.isCubic(level) && buffer.readableBytes() == 0 && heightmaps.isEmpty()) return;
        chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
    }
}
