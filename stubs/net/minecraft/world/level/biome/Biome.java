// Stand-in for Minecraft (biome): a biome value; compared by identity, held through holders.
package net.minecraft.world.level.biome;

public final class Biome {
}
