/*
 * Exposes private members of SectionStorage: the per-section lookup, the storage map, and the sets
 * of loaded and dirty chunk keys. As its annotation declares, the lookup may return null, which is
 * distinct from an empty Optional.
 */
package dev.mc3.mixin.server;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

import net.minecraft.world.level.chunk.storage.SectionStorage;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SectionStorage.class)
public interface SectionStorageAccessor {
    @Invoker("get") @Nullable Optional<?> mc3$getLoadedSection(long sectionKey);
    @Accessor("storage") Long2ObjectMap<Optional<?>> mc3$getStorage();
    @Accessor("loadedChunks") LongSet mc3$getLoadedChunks();
    @Accessor("dirtyChunks") LongLinkedOpenHashSet mc3$getDirtyChunks();
}
