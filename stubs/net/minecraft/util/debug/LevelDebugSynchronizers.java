// Stand-in for Minecraft (level debug synchronizers): send a level's debug values to subscribed clients; none subscribe here.
package net.minecraft.util.debug;

import net.minecraft.core.BlockPos;

public class LevelDebugSynchronizers {
	/** Stops syncing the debug values of the block entity at {@code pos}. */
	public void dropBlockEntity(final BlockPos pos) {
	}
}
