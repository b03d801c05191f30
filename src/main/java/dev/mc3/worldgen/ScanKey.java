package dev.mc3.worldgen;

import net.minecraft.world.level.levelgen.Heightmap;

// Memo key for the outside-window heightmap scan.
record ScanKey(int chunkX, int chunkZ, Heightmap.Types type) {
}
