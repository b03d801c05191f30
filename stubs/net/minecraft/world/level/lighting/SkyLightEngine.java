// Stand-in for Minecraft (SkyLightEngine): propagates sky light; inert here.
package net.minecraft.world.level.lighting;

public final class SkyLightEngine extends LightEngine {
}
