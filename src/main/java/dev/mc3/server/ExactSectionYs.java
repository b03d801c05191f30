package dev.mc3.server;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Keeps section Ys that do not fit the byte {@code "Y"} key of a serialized section: the exact value is
 * written beside it and restored on the parsed section data.
 */
public final class ExactSectionYs {
	/** Int key holding a section's exact Y when its byte {@code "Y"} is truncated. */
	public static final String EXACT_Y_TAG = "mc3:y";

	private ExactSectionYs() {
	}

	/** Writes the exact Y beside the byte key of a section tag, only when the byte cannot hold it. */
	public static void writeExactMarker(CompoundTag sectionTag, int sectionY) {
		if ((byte) sectionY != sectionY) {
			sectionTag.putInt(EXACT_Y_TAG, sectionY);
		}
	}

	/**
	 * Replaces the truncated Ys of the parsed section data by the exact ones of the chunk tag. Parsing
	 * adds one entry per compound of the {@code "sections"} list, in order; an exact Y outside the
	 * level's sections leaves the entry without a section, as parsing does for such Ys.
	 */
	public static void repairParsedSectionYs(LevelHeightAccessor level, CompoundTag chunkTag,
			List<SerializableChunkData.SectionData> sectionData) {
		ListTag sections = chunkTag.getListOrEmpty("sections");
		int entry = 0;
		for (int index = 0; index < sections.size() && entry < sectionData.size(); index++) {
			CompoundTag section = sections.getCompound(index).orElse(null);
			if (section == null) {
				continue;
			}
			SerializableChunkData.SectionData data = sectionData.get(entry++);
			if (!section.contains(EXACT_Y_TAG)) {
				continue;
			}
			int exactY = section.getIntOr(EXACT_Y_TAG, data.y());
			if (exactY == data.y()) {
				continue;
			}
			boolean inside = exactY >= level.getMinSectionY() && exactY <= level.getMaxSectionY();
			sectionData.set(entry - 1, new SerializableChunkData.SectionData(exactY,
					inside ? data.chunkSection() : null, data.blockLight(), data.skyLight()));
		}
	}
}
