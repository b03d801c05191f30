// Stand-in for Minecraft (POI manager): the points of interest stored per section.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
