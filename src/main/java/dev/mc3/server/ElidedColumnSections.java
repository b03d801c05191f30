package dev.mc3.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Leaves shared canonical air sections out of a column save. The elided sections are recorded as runs
 * of consecutive section Ys with one biome, and restored on load as the canonical air section of that
 * biome.
 */
public final class ElidedColumnSections {
	/** List of elided runs in a chunk tag. */
	public static final String ELIDED_TAG = "mc3:elided_sections";
	private static final String MIN_Y_TAG = "min_y";
	private static final String MAX_Y_TAG = "max_y";
	private static final String BIOME_TAG = "biome";

	private ElidedColumnSections() {
	}

	/** Consecutive section Ys {@code minY..maxY} elided as canonical air of one registered biome. */
	public record ElidedSection(int minY, int maxY, String biome) {
		public ElidedSection {
			if (minY > maxY) {
				throw new IllegalArgumentException("Elided section run " + minY + ".." + maxY + " is empty");
			}
		}
	}

	/**
	 * Removes from a snapshot's section data the canonical air sections without light whose uniform
	 * biome is registered, and returns them as runs. Only tall columns hold canonical sections.
	 */
	public static List<ElidedSection> elideFromSectionData(ChunkAccess chunk,
			List<SerializableChunkData.SectionData> sectionData) {
		if (!CanonicalChunkSections.isTallLevel(chunk)) {
			return List.of();
		}
		List<ElidedSection> runs = new ArrayList<>();
		Iterator<SerializableChunkData.SectionData> entries = sectionData.iterator();
		while (entries.hasNext()) {
			SerializableChunkData.SectionData entry = entries.next();
			LevelChunkSection section = entry.chunkSection();
			if (section == null || entry.blockLight() != null || entry.skyLight() != null
					|| !CanonicalChunkSections.isCanonicalShared(section) || !section.hasOnlyAir()) {
				continue;
			}
			Holder<Biome> biome = CanonicalChunkSections.uniformBiome(section);
			if (biome == null || biome.unwrapKey().isEmpty()) {
				continue;
			}
			String name = biome.unwrapKey().get().identifier().toString();
			entries.remove();
			// section data is ordered by Y, so consecutive sections of one biome extend the last run.
			ElidedSection last = runs.isEmpty() ? null : runs.getLast();
			if (last != null && last.maxY() + 1 == entry.y() && last.biome().equals(name)) {
				runs.set(runs.size() - 1, new ElidedSection(last.minY(), entry.y(), name));
			} else {
				runs.add(new ElidedSection(entry.y(), entry.y(), name));
			}
		}
		return List.copyOf(runs);
	}

	public static void writeElidedMarker(CompoundTag chunkTag, List<ElidedSection> elided) {
		ListTag runs = new ListTag();
		for (ElidedSection run : elided) {
			CompoundTag tag = new CompoundTag();
			tag.putInt(MIN_Y_TAG, run.minY());
			tag.putInt(MAX_Y_TAG, run.maxY());
			tag.putString(BIOME_TAG, run.biome());
			runs.add(tag);
		}
		chunkTag.put(ELIDED_TAG, runs);
	}

	/** The elided runs of a chunk tag, empty without the marker; a malformed run fails the load. */
	public static List<ElidedSection> readElidedMarker(CompoundTag chunkTag) {
		if (!chunkTag.contains(ELIDED_TAG)) {
			return List.of();
		}
		ListTag runs = chunkTag.getListOrEmpty(ELIDED_TAG);
		List<ElidedSection> elided = new ArrayList<>(runs.size());
		for (int index = 0; index < runs.size(); index++) {
			CompoundTag run = runs.getCompound(index).orElse(null);
			if (run == null || !run.contains(MIN_Y_TAG) || !run.contains(MAX_Y_TAG) || !run.contains(BIOME_TAG)) {
				throw new IllegalStateException("Malformed elided-section run " + index + " in chunk tag");
			}
			elided.add(new ElidedSection(run.getIntOr(MIN_Y_TAG, 0), run.getIntOr(MAX_Y_TAG, -1),
					run.getStringOr(BIOME_TAG, "")));
		}
		elided.sort(Comparator.comparingInt(ElidedSection::minY));
		return List.copyOf(elided);
	}

	/** Puts the canonical air section of each run's biome back into the loaded column's slots. */
	public static void restoreElidedSections(ChunkAccess chunk, List<ElidedSection> elided,
			PalettedContainerFactory containerFactory, Function<String, Holder<Biome>> biomes) {
		LevelChunkSection[] sections = chunk.getSections();
		synchronized (chunk) {
			for (ElidedSection run : elided) {
				LevelChunkSection canonical = CanonicalChunkSections.canonicalAirSection(containerFactory,
						biomes.apply(run.biome()));
				int minY = Math.max(run.minY(), chunk.getMinSectionY());
				int maxY = Math.min(run.maxY(), chunk.getMaxSectionY());
				for (int y = minY; y <= maxY; y++) {
					sections[chunk.getSectionIndexFromSectionY(y)] = canonical;
				}
			}
		}
	}
}
