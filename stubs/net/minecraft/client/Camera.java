// Stand-in for Minecraft (camera): the viewpoint the level is rendered from.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class Camera {
	private Vec3 position;

	public Camera(final Vec3 position) {
		this.position = position;
	}

	public Vec3 position() {
		return this.position;
	}

	public void setPosition(final Vec3 position) {
		this.position = position;
	}

	/** The block holding the camera. */
	public BlockPos blockPosition() {
		return new BlockPos(Mth.floor(this.position.x), Mth.floor(this.position.y), Mth.floor(this.position.z));
	}
}
