// Stand-in for Minecraft (LightningBolt): a lightning strike entity.
package net.minecraft.world.entity;

/** A bolt of lightning; a visual-only one neither burns nor hurts. */
public class LightningBolt extends Entity {
	private boolean visualOnly;

	public void setVisualOnly(boolean visualOnly) {
		this.visualOnly = visualOnly;
	}
}
