// Stand-in for Minecraft (PoiType): a kind of point of interest.
package net.minecraft.world.entity.ai.village.poi;

/** A point-of-interest kind with its ticket count. */
public record PoiType(int maxTickets) {
}
