/*
 * In cubic levels, as judged by CubicClientState.isCubic on the current client level, changes how
 * the client handles vanilla chunk and block packets. The chunk batch start and finish handlers
 * are pushed onto the client thread. Column chunk, forget-chunk, column light, section, single
 * block and block-entity packets are cancelled at the head of their handlers. Each injection reads
 * the level at call time, and outside cubic levels it returns without touching vanilla handling.
 * When the debug flag is on, every cancelled packet is logged through one shared helper.
 */
package dev.mc3.mixin.client;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.client.CubicClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
	// In cubic levels, batch markers are handled on the client thread, in order with the packets before them.
	@Inject(method = "handleChunkBatchStart", at = @At("HEAD"))
	private void mc3$orderCubeBatchStart(ClientboundChunkBatchStartPacket packet, CallbackInfo ci) {
		// The level is read fresh on every packet, so a switch between cubic and vanilla levels
		// takes effect on the next packet without extra state.
		Minecraft minecraft = Minecraft.getInstance();
		if (CubicClientState.isCubic(minecraft.level)) {
			// Off the client thread, this vanilla utility schedules the packet to be handled again
			// on the client executor and ends the current call by throwing. The vanilla body
			// therefore only runs on the client thread, queued after the cube packets that arrived
			// before the marker.
			PacketUtils.ensureRunningOnSameThread(packet, (ClientPacketListener)(Object)this, minecraft.packetProcessor());
		}
	}

	@Inject(method = "handleChunkBatchFinished", at = @At("HEAD"))
	private void mc3$orderCubeBatchFinished(ClientboundChunkBatchFinishedPacket packet, CallbackInfo ci) {
		Minecraft minecraft = Minecraft.getInstance();
		if (CubicClientState.isCubic(minecraft.level)) {
			// This is the same scheduling as for the start marker, so a batch's finish marker
			// cannot overtake the cube data queued ahead of it.
			PacketUtils.ensureRunningOnSameThread(packet, (ClientPacketListener)(Object)this, minecraft.packetProcessor());
		}
	}

	// The following handlers ignore vanilla column and block packets in cubic levels.
	@Inject(method = "handleLevelChunkWithLight", at = @At("HEAD"), cancellable = true)
	private void mc3$suppressLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet, CallbackInfo ci) {
		if (CubicClientState.isCubic(Minecraft.getInstance().level)) {
			// Only the column X and Z are logged, because these packets carry no vertical
			// position.
			mc3$debugSuppressed("chunk-with-light packet at {}, {}", packet.getX(), packet.getZ());
			ci.cancel();
		}
	}

	@Inject(method = "handleForgetLevelChunk", at = @At("HEAD"), cancellable = true)
	private void mc3$suppressForgetLevelChunk(ClientboundForgetLevelChunkPacket packet, CallbackInfo ci) {
		if (CubicClientState.isCubic(Minecraft.getInstance().level)) {
			mc3$debugSuppressed("forget-chunk packet at {}", packet.pos());
			ci.cancel();
		}
	}

	@Inject(method = "handleLightUpdatePacket", at = @At("HEAD"), cancellable = true)
	private void mc3$suppressLightUpdate(ClientboundLightUpdatePacket packet, CallbackInfo ci) {
		if (CubicClientState.isCubic(Minecraft.getInstance().level)) {
			mc3$debugSuppressed("column light update at {}, {}", packet.getX(), packet.getZ());
			ci.cancel();
		}
	}

	@Inject(method = "handleChunkBlocksUpdate", at = @At("HEAD"), cancellable = true)
	private void mc3$suppressSectionBlocksUpdate(ClientboundSectionBlocksUpdatePacket packet, CallbackInfo ci) {
		if (CubicClientState.isCubic(Minecraft.getInstance().level)) {
			// This packet and the two below are logged without a position, so debug output only
			// shows that one of them was dropped.
			mc3$debugSuppressed("packed section block update");
			ci.cancel();
		}
	}

	@Inject(method = "handleBlockUpdate", at = @At("HEAD"), cancellable = true)
	private void mc3$suppressBlockUpdate(ClientboundBlockUpdatePacket packet, CallbackInfo ci) {
		if (CubicClientState.isCubic(Minecraft.getInstance().level)) {
			mc3$debugSuppressed("packed single block update");
			ci.cancel();
		}
	}

	@Inject(method = "handleBlockEntityData", at = @At("HEAD"), cancellable = true)
	private void mc3$suppressBlockEntityData(ClientboundBlockEntityDataPacket packet, CallbackInfo ci) {
		if (CubicClientState.isCubic(Minecraft.getInstance().level)) {
			mc3$debugSuppressed("packed block-entity update");
			ci.cancel();
		}
	}

	/**
	 * Prepends "Suppressed " and passes the arguments as logger placeholders. The config is
	 * checked on each call, so changing debugCubeTraffic while running turns logging on or off
	 * immediately.
	 */
	private static void mc3$debugSuppressed(String message, Object... args) {
		if (Mc3Config.get().debugCubeTraffic) {
			Mc3.LOGGER.info("Suppressed " + message, args);
		}
	}
}
