// Stand-in for Minecraft (GenerationStep): the decoration steps.
package net.minecraft.world.level.levelgen;

/** Generation steps. */
public final class GenerationStep {
	private GenerationStep() {
	}

	/** The feature decoration steps, in order. */
	public enum Decoration {
		RAW_GENERATION,
		LAKES,
		LOCAL_MODIFICATIONS,
		UNDERGROUND_STRUCTURES,
		SURFACE_STRUCTURES,
		STRONGHOLDS,
		UNDERGROUND_ORES,
		UNDERGROUND_DECORATION,
		FLUID_SPRINGS,
		VEGETAL_DECORATION,
		TOP_LAYER_MODIFICATION
	}
}
