// Stand-in for Minecraft (light layer): sky or block light.
package net.minecraft.world.level;

public enum LightLayer {
	SKY,
	BLOCK
}
