/*
 * Adds a per-instance flag to LevelChunkSection that marks a section as a shared empty one. The
 * query also returns true for any section that CanonicalChunkSections reports as canonical shared.
 * This code only sets the flag and never clears it.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.SparseClientSections;
import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LevelChunkSection.class)
public abstract class LevelChunkSectionSparseShellMixin implements SparseClientSections.MutableSharedEmptySection {
	@Unique
	private boolean mc3$sharedEmpty;

	@Override
	public boolean mc3$isSharedEmpty() {
		// Either source is enough, so a canonical section reads as shared even if it was never
		// marked.
		return mc3$sharedEmpty || CanonicalChunkSections.isCanonicalShared((LevelChunkSection) (Object) this);
	}

	@Override
	public void mc3$markSharedEmpty() {
		this.mc3$sharedEmpty = true;
	}
}
