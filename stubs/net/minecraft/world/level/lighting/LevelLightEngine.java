// Stand-in for Minecraft (level light engine): inert, it computes no layer.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.jspecify.annotations.Nullable;

public class LevelLightEngine {
	private final int minLightSection;
	private final int maxLightSection;

	/** An engine of no level: every section Y is in its range. */
	public LevelLightEngine() {
		this.minLightSection = Integer.MIN_VALUE;
		this.maxLightSection = Integer.MAX_VALUE;
	}

	/** An engine over {@code chunkSource}, one section beyond its level's sections each way; the stand-in computes neither layer whatever the flags. */
	public LevelLightEngine(final LightChunkGetter chunkSource, final boolean hasBlockLight, final boolean hasSkyLight) {
		this.minLightSection = chunkSource.getLevel().getMinSectionY() - 1;
		this.maxLightSection = chunkSource.getLevel().getMaxSectionY() + 1;
	}

	public LayerLightEventListener getLayerListener(final LightLayer layer) {
		return LayerLightEventListener.DummyLightLayerEventListener.INSTANCE;
	}

	public int getMinLightSection() {
		return this.minLightSection;
	}

	public int getMaxLightSection() {
		return this.maxLightSection;
	}

	/** Light data handed to the engine: dropped, as it keeps none. */
	public void queueSectionData(final LightLayer layer, final SectionPos pos, final @Nullable DataLayer data) {
	}

	public void checkBlock(final BlockPos pos) {
	}

	/** Whether light is computed in this column; the stand-in computes none. */
	public boolean lightOnInColumn(final long sectionZeroNode) {
		return false;
	}

	public void setLightEnabled(final ChunkPos pos, final boolean enabled) {
	}

	public void updateSectionStatus(final SectionPos pos, final boolean isEmpty) {
	}
}
