/*
 * Routes the cube server payloads to ClientCubeCache or CubicClientState, with the first and V2
 * payload variants sharing one handler name each. Voxy ingest payloads are decoded here into a
 * chunk section and light layers before CompatHooks receives them. Each client tick runs level
 * tracking, readiness, mirror retries and resync in a fixed order, and a disconnect stops the
 * profiler and clears the four client state holders.
 */
package dev.mc3.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.CompatHooks;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Registers the client cube payload receivers and the client tick and
 * disconnect hooks.
 */
public final class Mc3ClientCubes {
    private Mc3ClientCubes() {
    }

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(CubicLevelConfigPayload.TYPE, (payload, context) ->
            CubicClientState.onLevelConfig(context.client(), payload));
        // Both versions of a cube payload, and of the cube light payload below, go to the same
        // cache method name.
        ClientPlayNetworking.registerGlobalReceiver(CubeWithLightPayload.TYPE, (payload, context) ->
            ClientCubeCache.applyCube(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(CubeWithLightV2Payload.TYPE, (payload, context) ->
            ClientCubeCache.applyCube(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(CubeLightPayload.TYPE, (payload, context) ->
            ClientCubeCache.applyCubeLight(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(CubeLightV2Payload.TYPE, (payload, context) ->
            ClientCubeCache.applyCubeLight(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(ForgetCubePayload.TYPE, (payload, context) ->
            ClientCubeCache.forgetCube(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(CubeBlockUpdatesPayload.TYPE, (payload, context) ->
            ClientCubeCache.applyBlockUpdates(context.client(), payload));
        ClientPlayNetworking.registerGlobalReceiver(CubeBlockEntityUpdatePayload.TYPE, (payload, context) ->
            ClientCubeCache.applyBlockEntityUpdate(context.client(), payload));
        // The Voxy ingest receiver is only registered when Voxy is installed.
        if (FabricLoader.getInstance().isModLoaded("voxy")) {
            ClientPlayNetworking.registerGlobalReceiver(VoxyIngestPayload.TYPE, (payload, context) -> {
                final var level = context.client().level;
                // Without a loaded level there is no container factory to decode with, so the
                // payload is dropped.
                if (level == null) {
                    return;
                }
                final CubePos cubePos = payload.cubePos();
                final LevelChunkSection section = new LevelChunkSection(level.palettedContainerFactory());
                // wrappedBuffer wraps the payload bytes without copying them.
                final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.sectionData()));
                try {
                    section.read(buffer);
                    // Leftover bytes mean the data did not match the section format, so the
                    // payload is rejected before the hook sees a mis-read section.
                    if (buffer.isReadable()) {
                        throw new IllegalArgumentException(
                            "Voxy cube section has " + buffer.readableBytes() + " trailing bytes"
                        );
                    }
                } finally {
                    // Runs even when read or the trailing-byte check throws, so the wrapper is
                    // always released.
                    buffer.release();
                }
                // A null array from toLegacyBytes is passed on as a null layer instead of a
                // DataLayer.
                final byte[] sky = payload.skyLight().toLegacyBytes();
                final byte[] block = payload.blockLight().toLegacyBytes();
                CompatHooks.onVoxyIngest(
                    level,
                    cubePos,
                    section,
                    sky == null ? null : new DataLayer(sky),
                    block == null ? null : new DataLayer(block)
                );
            });
        }
        ClientTickEvents.START_CLIENT_TICK.register((Minecraft client) -> {
            // Track the current level before retrying mirrors and resyncing.
            ClientCubeCache.onClientLevel(client.level);
            ClientPlayerReadiness.tick();
            ClientCubeCache.retryPendingMirrors(client);
            // Resync runs last, after cached mirrors have had their retry this tick.
            ClientCubeResync.tick(client);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            Mc3ClientProfiler.stopOnDisconnect();
            // Config, readiness, cache and resync state are all dropped, so a later connection
            // must receive fresh level config before any dimension counts as cubic again by server
            // entry.
            CubicClientState.clear();
            ClientPlayerReadiness.clear();
            ClientCubeCache.clear();
            ClientCubeResync.clear();
        });
    }
}
