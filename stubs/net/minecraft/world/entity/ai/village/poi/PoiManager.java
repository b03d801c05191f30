// Stand-in for Minecraft (PoiManager): a level's points of interest by section; the stand-in's blocks add none.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SectionStorage;

/** Points of interest of a level, by section. */
public class PoiManager extends SectionStorage<PoiSection> {
	/** Writes the chunk's sections to disk; the stand-in keeps no POI storage. */
	public void flush(ChunkPos pos) {
	}

	/** Which points of interest a search accepts by their tickets. */
	public enum Occupancy {
		HAS_SPACE(PoiRecord::hasSpace),
		IS_OCCUPIED(PoiRecord::isOccupied),
		ANY(record -> true);

		private final Predicate<? super PoiRecord> test;

		Occupancy(Predicate<? super PoiRecord> test) {
			this.test = test;
		}

		public Predicate<? super PoiRecord> getTest() {
			return this.test;
		}
	}
}
