// Stand-in for Sodium (cloned section cache): the section copies a render slice is prepared from.
package net.caffeinemc.mods.sodium.client.world.cloned;

public class ClonedChunkSectionCache {
}
