/*
 * Registers the cubic protocol's payload types with Fabric and wraps each server-to-client send,
 * checking the channels a player advertises before choosing a format. Sending needs init to have
 * run so the types exist, and repeated init calls return early. The full-cube and light-only sends
 * each have a legacy overload and a compact V2 overload. The V2 one falls back to toLegacyPayload
 * when the client lacks either compact channel. The level-config send also gates the connection,
 * disconnecting clients that are missing any wide-protocol channel.
 */
package dev.mc3.net;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.VoxyIngestPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Channel registration and send helpers for the cubic world protocol.
 *
 * <p>Registration is idempotent.</p>
 */
public final class Mc3Networking {
    /**
     * Read and written only inside the synchronized init, so concurrent callers see one
     * registration pass.
     */
    private static boolean initialized;

    private Mc3Networking() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // The flag is set before registering, so a register call that throws leaves later init
        // calls returning early rather than retrying.
        initialized = true;
        // Nine clientbound types are registered; the resync request is the only serverbound type
        // registered here.
        PayloadTypeRegistry.clientboundPlay().register(CubicLevelConfigPayload.TYPE, CubicLevelConfigPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeWithLightPayload.TYPE, CubeWithLightPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeWithLightV2Payload.TYPE, CubeWithLightV2Payload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeLightPayload.TYPE, CubeLightPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeLightV2Payload.TYPE, CubeLightV2Payload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ForgetCubePayload.TYPE, ForgetCubePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeBlockUpdatesPayload.TYPE, CubeBlockUpdatesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CubeBlockEntityUpdatePayload.TYPE, CubeBlockEntityUpdatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VoxyIngestPayload.TYPE, VoxyIngestPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CubeResyncRequestPayload.TYPE, CubeResyncRequestPayload.CODEC);
    }

    /**
     * Tell {@code player} which dimension is a cubic world, disconnecting clients that lack the
     * full-range protocol.
     */
    public static void sendCubicLevelConfig(ServerPlayer player, ServerLevel level, int verticalViewDistance) {
        // On failure this disconnects and returns without sending the config, so the caller learns
        // of it only through the log and the closed connection.
        if (!supportsWideProtocol(player)) {
            Mc3.LOGGER.warn(
                "Disconnecting {}: client does not advertise the full-range MC³ cube protocol",
                player.getGameProfile().name()
            );
            player.connection.disconnect(Component.literal(
                "This cubic world requires the current full-range MC³ client."));
            return;
        }
        CubicLevelConfigPayload payload = new CubicLevelConfigPayload(
            level.dimension().identifier(),
            verticalViewDistance
        );
        // Every debug log line in this class is guarded by debugCubeTraffic, read from the config
        // on each call.
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info(
                "MC³ S2C cubic_level dimension={} verticalViewDistance={}",
                payload.dimension(),
                verticalViewDistance
            );
        }
        send(player, payload);
    }

    /** Send one cube with sky and block-light layers. */
    public static void sendCubeWithLight(ServerPlayer player, CubeWithLightPayload payload) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C cube_with_light {}", payload.cubePos());
        }
        send(player, payload);
    }

    /** Send a full cube using compact light storage when the client can decode it, else the legacy form. */
    public static void sendCubeWithLight(ServerPlayer player, CubeWithLightV2Payload payload) {
        // Capability is decided once, so the log label and the payload actually sent always agree.
        // For example, a client advertising the V2 full-cube channel but not the V2 light channel
        // gets the legacy form.
        boolean compact = supportsCompactLight(player);
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info(
                "MC³ S2C cube_with_light{} {}",
                compact ? "_v2" : "",
                payload.cubePos()
            );
        }
        // The legacy conversion is chosen per player, so one V2 payload can be sent compact to one
        // player and legacy to another.
        send(player, compact ? payload : payload.toLegacyPayload());
    }

    /**
     * Sends terrain for the optional Voxy integration; see {@link #supportsVoxyIngest}.
     */
    public static void sendVoxyIngest(ServerPlayer player, VoxyIngestPayload payload) {
        send(player, payload);
    }

    /**
     * True only when the client registered a receiver for the Voxy ingest channel. sendVoxyIngest
     * does not check this itself.
     */
    public static boolean supportsVoxyIngest(ServerPlayer player) {
        return ServerPlayNetworking.canSend(player, VoxyIngestPayload.TYPE);
    }

    /** Send only a cube's light layers. */
    public static void sendCubeLight(ServerPlayer player, CubeLightPayload payload) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C cube_light {}", payload.cubePos());
        }
        send(player, payload);
    }

    /** Send a cube's light layers, compact when the client supports it, else the legacy form. */
    public static void sendCubeLight(ServerPlayer player, CubeLightV2Payload payload) {
        boolean compact = supportsCompactLight(player);
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info(
                "MC³ S2C cube_light{} {}",
                compact ? "_v2" : "",
                payload.cubePos()
            );
        }
        send(player, compact ? payload : payload.toLegacyPayload());
    }

    /**
     * Both V2 channels are required, so the full-cube and light-only sends always pick the same
     * format for a given player.
     */
    public static boolean supportsCompactLight(ServerPlayer player) {
        return ServerPlayNetworking.canSend(player, CubeWithLightV2Payload.TYPE)
            && ServerPlayNetworking.canSend(player, CubeLightV2Payload.TYPE);
    }

    /**
     * Requires every current full-range cubic-world channel.
     */
    public static boolean supportsWideProtocol(ServerPlayer player) {
        // Six channels are required. The legacy light channels and the Voxy channel are not among
        // them, so a client without Voxy support still passes.
        return hasAllWideProtocolChannels(
            ServerPlayNetworking.canSend(player, CubicLevelConfigPayload.TYPE),
            ServerPlayNetworking.canSend(player, CubeWithLightV2Payload.TYPE),
            ServerPlayNetworking.canSend(player, CubeLightV2Payload.TYPE),
            ServerPlayNetworking.canSend(player, ForgetCubePayload.TYPE),
            ServerPlayNetworking.canSend(player, CubeBlockUpdatesPayload.TYPE),
            ServerPlayNetworking.canSend(player, CubeBlockEntityUpdatePayload.TYPE)
        );
    }

    /**
     * The all-of rule depends only on its six flags, so it can run without a player or any network
     * state.
     */
    static boolean hasAllWideProtocolChannels(
        boolean levelConfig,
        boolean fullCube,
        boolean cubeLight,
        boolean forgetCube,
        boolean blockUpdates,
        boolean blockEntityUpdates
    ) {
        return levelConfig && fullCube && cubeLight
            && forgetCube && blockUpdates && blockEntityUpdates;
    }

    /** Send block state updates for one cube. */
    public static void sendCubeBlockUpdates(ServerPlayer player, CubeBlockUpdatesPayload payload) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info(
                "MC³ S2C cube_block_updates {} count={}",
                payload.cubePos(),
                payload.updates().size()
            );
        }
        send(player, payload);
    }

    public static void sendCubeBlockEntityUpdate(
        ServerPlayer player,
        CubeBlockEntityUpdatePayload payload
    ) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info(
                "MC³ S2C cube_block_entity_update {} local={}",
                payload.cubePos(),
                payload.packedLocal() & 0xFFFF
            );
        }
        send(player, payload);
    }

    /**
     * Tell the client to drop the given cube.
     */
    public static void sendForgetCube(ServerPlayer player, CubePos cube) {
        if (Mc3Config.get().debugCubeTraffic) {
            Mc3.LOGGER.info("MC³ S2C forget_cube {}", cube);
        }
        // The payload is built here, so callers pass only the cube position.
        send(player, new ForgetCubePayload(cube));
    }

    /**
     * Every send helper in this class routes through this method.
     */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
