/*
 * Injects at the start of the client's use of an item on a block and cancels the call with FAIL
 * when ClientPlayerReadiness rejects the interaction.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientPlayerReadiness;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeReadinessMixin {
	// Using an item on a block fails while a cube around the player, the block or its placement side is unknown.
	@Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
	private void mc3$holdUnreadyInteraction(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
			CallbackInfoReturnable<InteractionResult> cir) {
		BlockPos clicked = hit.getBlockPos();
		// The third argument is the block beside the clicked face; for example, clicking the top
		// of (0, 64, 0) also checks (0, 65, 0).
		if (!ClientPlayerReadiness.isInteractionReady(player, clicked, clicked.relative(hit.getDirection()))) {
			// On a cancellable injector, setting a return value skips the rest of useItemOn.
			cir.setReturnValue(InteractionResult.FAIL);
		}
	}
}
