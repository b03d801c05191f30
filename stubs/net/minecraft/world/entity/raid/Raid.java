// Stand-in for Minecraft (Raid): a village raid.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacementTypes;

/** A raid in progress. */
public class Raid {
	public static final SpawnPlacementType RAVAGER_SPAWN_PLACEMENT_TYPE = SpawnPlacementTypes.ON_GROUND;
}
