// Stand-in for Minecraft (NormalNoise): a noise of octaves; only its registered parameters here.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

/** Octave noise. */
public final class NormalNoise {
	private NormalNoise() {
	}

	/** The first octave and the octaves' amplitudes. */
	public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
	}
}
