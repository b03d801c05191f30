// Stand-in for Minecraft (LevelData): a level's saved properties; inert here.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;

/** Level properties. */
public interface LevelData {
	/** The world spawn; the stand-in's levels keep the default one. */
	default RespawnData getRespawnData() {
		return RespawnData.DEFAULT;
	}

	/** Where players respawn, facing which way. */
	record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
		public static final RespawnData DEFAULT = new RespawnData(new GlobalPos(Level.OVERWORLD, BlockPos.ZERO), 0.0F, 0.0F);
	}
}
