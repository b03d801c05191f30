// Stand-in for Minecraft (level light engine): inert, it computes no layer.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
	public LevelLightEngine() {
	}

	/** An engine over {@code chunkSource}; the stand-in computes neither layer whatever the flags. */
	public LevelLightEngine(final LightChunkGetter chunkSource, final boolean hasBlockLight, final boolean hasSkyLight) {
	}

	public LayerLightEventListener getLayerListener(final LightLayer layer) {
		return LayerLightEventListener.DummyLightLayerEventListener.INSTANCE;
	}
}
