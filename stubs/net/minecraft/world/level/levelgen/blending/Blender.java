// Stand-in for Minecraft (Blender): blends new terrain into old chunks; inert here.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;

/** Terrain blending with older chunks; the stand-in blends nothing. */
public class Blender {
	private static final Blender EMPTY = new Blender();

	public static Blender empty() {
		return EMPTY;
	}

	public static Blender of(WorldGenRegion region) {
		return EMPTY;
	}
}
