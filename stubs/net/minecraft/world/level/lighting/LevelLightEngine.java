// Stand-in for Minecraft (level light engine): inert, it computes no layer.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
	public LayerLightEventListener getLayerListener(final LightLayer layer) {
		return LayerLightEventListener.DummyLightLayerEventListener.INSTANCE;
	}
}
