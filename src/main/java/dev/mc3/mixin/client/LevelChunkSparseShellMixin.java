/*
 * Gives each LevelChunk a slot for a shared empty section and hooks setBlockState at its head and
 * at its return. The head hook stores, in a MixinExtras @Share boolean that exists for a single
 * call, whether the target section held only air. It then asks SparseClientSections to make the
 * section writable. The return hook reads that boolean and notifies ClientCubeCache only in cubic
 * client levels, for known sections that went from all air to holding a non-air block.
 */
package dev.mc3.mixin.client;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;
import dev.mc3.client.SparseClientSections;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class LevelChunkSparseShellMixin implements SparseClientSections.Holder {
	/**
	 * This is null until mc3$setSharedEmptySection is called. It is accessed only through the
	 * Holder interface methods.
	 */
	@Unique
	private LevelChunkSection mc3$sharedEmptySection;

	@Override
	public LevelChunkSection mc3$getSharedEmptySection() {
		return this.mc3$sharedEmptySection;
	}

	@Override
	public void mc3$setSharedEmptySection(LevelChunkSection section) {
		this.mc3$sharedEmptySection = section;
	}

	// Records whether the target section was empty and makes a shared section writable before the write.
	@Inject(method = "setBlockState", at = @At("HEAD"))
	private void mc3$detachSharedSectionForWrite(
			BlockPos pos,
			BlockState state,
			int flags,
			CallbackInfoReturnable<BlockState> cir,
			@Share("mc3$wasEmpty") LocalBooleanRef wasEmpty
	) {
		LevelChunk chunk = (LevelChunk)(Object)this;
		int sectionIndex = chunk.getSectionIndex(pos.getY());
		// The index is range-checked before the array is read, so a Y outside the chunk's sections
		// (for example index -1 below the minimum) records false instead of throwing.
		wasEmpty.set(sectionIndex >= 0
						&& sectionIndex < chunk.getSections().length
						&& chunk.getSections()[sectionIndex].hasOnlyAir());
		// This runs at HEAD so that the vanilla body, which follows, writes into whatever section
		// this call leaves in place. The emptiness check above reads the section before any
		// replacement.
		SparseClientSections.ensureWritableForBlockUpdate(chunk, pos, state);
	}

	// A null return value means the write did not change anything.
	@Inject(method = "setBlockState", at = @At("RETURN"))
	private void mc3$notifyCompatAfterWrite(
			BlockPos pos,
			BlockState state,
			int flags,
			CallbackInfoReturnable<BlockState> cir,
			@Share("mc3$wasEmpty") LocalBooleanRef wasEmpty
	) {
		if (cir.getReturnValue() == null) {
			return;
		}

		LevelChunk chunk = (LevelChunk)(Object)this;
		// The pattern match also binds the client level that the cache calls below need.
		// Server-side chunks and non-cubic levels return here.
		if (!(chunk.getLevel() instanceof ClientLevel level) || !CubicClientState.isCubic(level)) {
			return;
		}

		SectionPos sectionPos = SectionPos.of(pos);
		if (!ClientCubeCache.isSectionKnown(level, sectionPos)) {
			return;
		}

		// The index is recomputed from the section Y through the level and checked again, because
		// the cache notification reads the section array directly.
		int sectionIndex = level.getSectionIndexFromSectionY(sectionPos.y());
		if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) {
			return;
		}

		// Only a section that was empty and now holds a non-air block is reported.
		boolean becameNonEmpty = wasEmpty.get() && !state.isAir();
		if (!becameNonEmpty) {
			return;
		}

		// The section passed is the one in the array after the write, so the cache sees the newly
		// placed block.
		ClientCubeCache.notifySodiumCubeChanged(
				level,
				CubePos.of(sectionPos.x(), sectionPos.y(), sectionPos.z()),
				chunk.getSections()[sectionIndex],
				true
		);
	}
}
