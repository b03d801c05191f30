// Stand-in for Minecraft (chunk): one column's sections over its level's height.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

import org.jspecify.annotations.Nullable;

public abstract class ChunkAccess implements LevelHeightAccessor {
	protected final ChunkPos chunkPos;
	protected final LevelHeightAccessor levelHeightAccessor;
	protected final LevelChunkSection[] sections;

	/** Missing sections are filled with empty ones. */
	protected ChunkAccess(final ChunkPos chunkPos, final LevelHeightAccessor levelHeightAccessor,
			final PalettedContainerFactory containerFactory, final LevelChunkSection @Nullable [] sections) {
		this.chunkPos = chunkPos;
		this.levelHeightAccessor = levelHeightAccessor;
		this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
		if (sections != null) {
			if (sections.length != this.sections.length) {
				throw new IllegalStateException("Could not set level chunk sections, array length is " + sections.length
						+ " instead of " + this.sections.length);
			}
			System.arraycopy(sections, 0, this.sections, 0, sections.length);
		}
		for (int index = 0; index < this.sections.length; index++) {
			if (this.sections[index] == null) {
				this.sections[index] = new LevelChunkSection(containerFactory);
			}
		}
	}

	public ChunkPos getPos() {
		return this.chunkPos;
	}

	public LevelChunkSection[] getSections() {
		return this.sections;
	}

	public LevelChunkSection getSection(final int index) {
		return this.sections[index];
	}

	@Override
	public int getMinY() {
		return this.levelHeightAccessor.getMinY();
	}

	@Override
	public int getHeight() {
		return this.levelHeightAccessor.getHeight();
	}
}
