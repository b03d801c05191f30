// Stand-in for Minecraft (WorldGenRegion): the chunks around a generating chunk; its level members come from WorldGenLevel.
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;

/** The region a chunk step generates in. */
public abstract class WorldGenRegion implements WorldGenLevel {
}
