// Stand-in for Sodium (section visitor): the base of the occlusion-tree visitors.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

public abstract class AbstractSectionVisitor {
}
