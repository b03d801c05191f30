// Stand-in for Minecraft (PoiSection): the points of interest of one section.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;

/** A section's points of interest. */
public class PoiSection {
	private final List<PoiRecord> records = new ArrayList<>();

	public Stream<PoiRecord> getRecords(Predicate<Holder<PoiType>> type, PoiManager.Occupancy occupancy) {
		return this.records.stream().filter(record -> type.test(record.getPoiType()) && occupancy.getTest().test(record));
	}
}
