// Stand-in for Minecraft (RandomState): a generator's seeded noises.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** The seed-bound state of a noise generator; the stand-in's climate sampler samples nothing. */
public final class RandomState {
	private final NoiseGeneratorSettings settings;
	private final long seed;
	private final Climate.Sampler sampler = new Climate.Sampler();

	private RandomState(NoiseGeneratorSettings settings, long seed) {
		this.settings = settings;
		this.seed = seed;
	}

	public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
		return new RandomState(settings, seed);
	}

	public Climate.Sampler sampler() {
		return this.sampler;
	}
}
