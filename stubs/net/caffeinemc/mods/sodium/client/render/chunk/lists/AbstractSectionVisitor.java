// Stand-in for Sodium (section visitor): the base of the occlusion-tree visitors, holding their Y origin.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

public abstract class AbstractSectionVisitor {
	/** Y origin of the camera-relative section positions the visitor packs. */
	protected int baseOffsetY;
}
