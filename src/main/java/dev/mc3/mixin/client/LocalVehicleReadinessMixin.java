/*
 * Hooks every Entity.move call, so all entity types pass through
 * ClientPlayerReadiness.clampLocalVehicleMovement, which decides what is clamped. Axes are
 * compared with exact double equality, so any change on an axis, however small, zeroes that axis's
 * velocity. The returned vector replaces the movement that the rest of move uses.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientPlayerReadiness;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Clamps entity movement through ClientPlayerReadiness and stops each clamped axis.
@Mixin(Entity.class)
public abstract class LocalVehicleReadinessMixin {
	@ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
	private Vec3 mc3$clampUnknownVehicleMovement(Vec3 movement, MoverType type) {
		Entity vehicle = (Entity)(Object)this;
		Vec3 clamped = ClientPlayerReadiness.clampLocalVehicleMovement(vehicle, movement);
		if (!clamped.equals(movement)) {
			Vec3 delta = vehicle.getDeltaMovement();
			vehicle.setDeltaMovement(new Vec3(
					clamped.x == movement.x ? delta.x : 0.0,
					clamped.y == movement.y ? delta.y : 0.0,
					clamped.z == movement.z ? delta.z : 0.0
			));
			// For example, a vehicle falling with movement (0, -1.2, 0.3) clamped to (0, 0, 0.3)
			// keeps its Z velocity, loses its Y velocity and has its fall distance reset.
			if (movement.y < 0.0 && clamped.y == 0.0) vehicle.resetFallDistance();
		}

		return clamped;
	}
}
