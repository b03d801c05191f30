// Stand-in for Minecraft (PoiRecord): one point of interest at a position.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** A point of interest and its free tickets. */
public class PoiRecord {
	private final BlockPos pos;
	private final Holder<PoiType> poiType;
	private int freeTickets;

	public PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
		this.pos = pos.immutable();
		this.poiType = poiType;
		this.freeTickets = poiType.value().maxTickets();
	}

	public BlockPos getPos() {
		return this.pos;
	}

	public Holder<PoiType> getPoiType() {
		return this.poiType;
	}

	public boolean hasSpace() {
		return this.freeTickets > 0;
	}

	/**
	 * Always false here, since nothing takes a ticket; Minecraft's records acquire and release
	 * them.
	 */
	public boolean isOccupied() {
		return this.freeTickets != this.poiType.value().maxTickets();
	}
}
