// Stand-in for Minecraft (camera): the viewpoint the level is rendered from.
package net.minecraft.client;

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
}
