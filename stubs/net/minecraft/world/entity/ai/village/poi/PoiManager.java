// Stand-in for Minecraft (PoiManager): a level's points of interest by section; the stand-in's blocks add none.
package net.minecraft.world.entity.ai.village.poi;

import dev.mc3.mixin.server.SectionStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;

/** Points of interest of a level. */
// as MC³'s SectionStorageAccessor adds at run time (to vanilla's SectionStorage superclass)
public class PoiManager implements SectionStorageAccessor {
	/** Sections by packed section position; an empty value is a loaded section without points. */
	private final Long2ObjectMap<Optional<?>> storage = new Long2ObjectOpenHashMap<>();
	private final LongSet loadedChunks = new LongOpenHashSet();
	private final LongLinkedOpenHashSet dirtyChunks = new LongLinkedOpenHashSet();

	/** The loaded section, or null when it is not loaded. */
	@Override
	public Optional<?> mc3$getLoadedSection(final long sectionKey) {
		return this.storage.get(sectionKey);
	}

	@Override
	public Long2ObjectMap<Optional<?>> mc3$getStorage() {
		return this.storage;
	}

	@Override
	public LongSet mc3$getLoadedChunks() {
		return this.loadedChunks;
	}

	@Override
	public LongLinkedOpenHashSet mc3$getDirtyChunks() {
		return this.dirtyChunks;
	}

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
