// Stand-in for Minecraft (CatSpawner): spawns cats in villages; inert here.
package net.minecraft.world.entity.npc;

import net.minecraft.world.level.CustomSpawner;

public class CatSpawner implements CustomSpawner {
}
