// Stand-in for Minecraft (game renderer): renders the frame from its main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
	private final Camera mainCamera = new Camera(Vec3.ZERO);

	public Camera mainCamera() {
		return this.mainCamera;
	}
}
