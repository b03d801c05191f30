// Stand-in for Sodium (deferred task list): a copy of packed pending section positions with their X/Z origin.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;

public class DeferredTaskList extends LongArrayList {
	private final int baseOffsetX;
	private final int baseOffsetZ;

	private DeferredTaskList(final LongCollection pending, final int baseOffsetX, final int baseOffsetZ) {
		super(pending);
		this.baseOffsetX = baseOffsetX;
		this.baseOffsetZ = baseOffsetZ;
	}

	public static DeferredTaskList createHeapCopyOf(final LongCollection pending, final int baseOffsetX,
			final int baseOffsetZ) {
		return new DeferredTaskList(pending, baseOffsetX, baseOffsetZ);
	}
}
