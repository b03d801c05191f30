// Stand-in for Minecraft (light layer listener): per-section light data of one layer.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

public interface LayerLightEventListener {
	@Nullable DataLayer getDataLayerData(SectionPos pos);

	void checkBlock(BlockPos pos);

	void propagateLightSources(ChunkPos pos);

	/** The listener of a layer the engine does not compute: no data anywhere. */
	enum DummyLightLayerEventListener implements LayerLightEventListener {
		INSTANCE;

		@Override
		public @Nullable DataLayer getDataLayerData(final SectionPos pos) {
			return null;
		}

		@Override
		public void checkBlock(final BlockPos pos) {
		}

		@Override
		public void propagateLightSources(final ChunkPos pos) {
		}
	}
}
