// Stand-in for Minecraft (BlockLightEngine): propagates block light; inert here.
package net.minecraft.world.level.lighting;

public final class BlockLightEngine extends LightEngine {
}
