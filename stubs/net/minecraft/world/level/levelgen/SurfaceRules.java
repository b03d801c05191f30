// Stand-in for Minecraft (SurfaceRules): the rules that build surfaces; inert here.
package net.minecraft.world.level.levelgen;

/** Surface rules. */
public final class SurfaceRules {
	private SurfaceRules() {
	}

	/** A surface rule source. */
	public interface RuleSource {
	}
}
