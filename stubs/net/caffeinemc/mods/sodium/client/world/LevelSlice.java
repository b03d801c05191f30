// Stand-in for Sodium (level slice): the block-mesh worker's view of a level region.
package net.caffeinemc.mods.sodium.client.world;

public class LevelSlice {
}
