// Stand-in for Minecraft (SavedTick): a scheduled tick as saved with its chunk.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A saved tick: what, where, in how many ticks and with which priority. */
public record SavedTick<T>(T type, BlockPos pos, int delay, TickPriority priority) {
}
