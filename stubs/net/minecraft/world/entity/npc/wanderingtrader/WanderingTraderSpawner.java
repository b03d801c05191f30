// Stand-in for Minecraft (WanderingTraderSpawner): spawns the wandering trader; inert here.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.world.level.CustomSpawner;

public class WanderingTraderSpawner implements CustomSpawner {
}
