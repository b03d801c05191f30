// Stand-in for Minecraft (VillageSiege): zombie sieges of villages; inert here.
package net.minecraft.world.entity.ai.village;

import net.minecraft.world.level.CustomSpawner;

public class VillageSiege implements CustomSpawner {
}
