/*
 * Rewrites the movement argument of LocalPlayer.move at its head using
 * ClientPlayerReadiness.clampMovement. When any axis changes, velocity is zeroed on each changed
 * axis and kept on the rest. For example, movement (0.2, -0.5, 0) clamped to (0.2, 0, 0) zeroes
 * vertical velocity only and resets fall distance.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientPlayerReadiness;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerReadinessMixin {
	@ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
	private Vec3 mc3$clampUnknownMovement(Vec3 movement, MoverType type) {
		LocalPlayer player = (LocalPlayer)(Object)this;
		Vec3 clamped = ClientPlayerReadiness.clampMovement(player, movement);
		if (!clamped.equals(movement)) {
			Vec3 delta = player.getDeltaMovement();
			player.setDeltaMovement(new Vec3(
					clamped.x == movement.x ? delta.x : 0.0,
					clamped.y == movement.y ? delta.y : 0.0,
					clamped.z == movement.z ? delta.z : 0.0
			));
			// Fall distance is reset only when a downward move is cut to zero vertically, so a
			// fall stopped this way deals no damage on a later landing.
			if (movement.y < 0.0 && clamped.y == 0.0) player.resetFallDistance();
		}

		return clamped;
	}
}
