package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import net.minecraft.world.level.LightLayer;

/** Pending changed-block and changed-light sections. */
public final class SparseSectionChanges {
	private Int2ObjectMap<ShortSet> blockChanges = new Int2ObjectOpenHashMap<>();
	private final IntSet blockLightChanges = new IntOpenHashSet();
	private final IntSet skyLightChanges = new IntOpenHashSet();

	/** Adds a packed local block position and returns {@code true} if no block changes
	 * were pending before. */
	public boolean addBlock(final int sectionY, final short packedLocal) {
		final var firstPendingSection = blockChanges.isEmpty();
		blockChanges.computeIfAbsent(sectionY, ignored -> new ShortOpenHashSet()).add(packedLocal);
		return firstPendingSection;
	}

	public boolean addLight(final LightLayer layer, final int sectionY) {
		if (!CubePos.isCubeCoordinate(sectionY)) return false;
		return lightChanges(layer).add(sectionY);
	}

	public boolean hasBlockChanges() {
		return !blockChanges.isEmpty();
	}

	public boolean hasChanges() {
		return hasBlockChanges() || !blockLightChanges.isEmpty() || !skyLightChanges.isEmpty();
	}

	/** Detaches the pending block data and resets it. */
	public Int2ObjectMap<ShortSet> drainBlocks() {
		final var drained = blockChanges;
		blockChanges = new Int2ObjectOpenHashMap<>();
		return drained;
	}

	/** Merges light layers into a detached set and resets them. */
	public IntSet drainLightSections() {
		final var drained = new IntOpenHashSet(blockLightChanges);
		drained.addAll(skyLightChanges);
		blockLightChanges.clear();
		skyLightChanges.clear();
		return drained;
	}

	private IntSet lightChanges(final LightLayer layer) {
		return layer == LightLayer.SKY ? skyLightChanges : blockLightChanges;
	}
}
