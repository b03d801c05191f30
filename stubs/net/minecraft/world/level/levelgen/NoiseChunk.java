// Stand-in for Minecraft (NoiseChunk): a chunk's noise state kept for carvers.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;

/** The noise state of one chunk: here its aquifer and what it was made from. */
public final class NoiseChunk {
	private final NoiseGeneratorSettings settings;
	private final Beardifier beardifier;
	private final Aquifer aquifer;

	private NoiseChunk(NoiseGeneratorSettings settings, Beardifier beardifier, Aquifer aquifer) {
		this.settings = settings;
		this.beardifier = beardifier;
		this.aquifer = aquifer;
	}

	public static NoiseChunk forChunk(ChunkAccess chunk, RandomState randomState, Beardifier beardifier, NoiseGeneratorSettings settings,
			Aquifer.FluidPicker fluidPicker, Blender blender) {
		return new NoiseChunk(settings, beardifier, Aquifer.createDisabled(fluidPicker));
	}

	public Aquifer aquifer() {
		return this.aquifer;
	}
}
