// Stand-in for Minecraft (height accessor): a vertical block range and its section indices.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public interface LevelHeightAccessor {
	int getHeight();

	int getMinY();

	default int getMaxY() {
		return getMinY() + getHeight() - 1;
	}

	default boolean isOutsideBuildHeight(final BlockPos pos) {
		return isOutsideBuildHeight(pos.getY());
	}

	default boolean isOutsideBuildHeight(final int y) {
		return y < getMinY() || y > getMaxY();
	}

	default int getMinSectionY() {
		return SectionPos.blockToSectionCoord(getMinY());
	}

	default int getMaxSectionY() {
		return SectionPos.blockToSectionCoord(getMaxY());
	}

	default int getSectionsCount() {
		return getMaxSectionY() - getMinSectionY() + 1;
	}

	default int getSectionIndex(final int blockY) {
		return getSectionIndexFromSectionY(SectionPos.blockToSectionCoord(blockY));
	}

	default int getSectionYFromSectionIndex(final int sectionIndex) {
		return sectionIndex + getMinSectionY();
	}

	default int getSectionIndexFromSectionY(final int sectionY) {
		return sectionY - getMinSectionY();
	}
}
