// Stand-in for Minecraft (section storage): per-section data loaded and saved by column.
package net.minecraft.world.level.chunk.storage;

import dev.mc3.mixin.server.SectionStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** The loaded sections by section key, the loaded columns and the dirty ones. */
// as MC³'s SectionStorageAccessor adds at run time
public class SectionStorage<R> implements SectionStorageAccessor {
	private final Long2ObjectMap<Optional<?>> storage = new Long2ObjectOpenHashMap<>();
	private final LongSet loadedChunks = new LongOpenHashSet();
	private final LongLinkedOpenHashSet dirtyChunks = new LongLinkedOpenHashSet();

	@Override
	public @Nullable Optional<?> mc3$getLoadedSection(final long sectionKey) {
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
}
