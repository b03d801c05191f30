// Stand-in for Minecraft (CarvingContext): what carvers read while carving.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** The generator, registries, noise chunk and surface rule of a carving pass. */
public class CarvingContext extends WorldGenerationContext {
	public CarvingContext(NoiseBasedChunkGenerator generator, RegistryAccess registryAccess, LevelHeightAccessor level, NoiseChunk noiseChunk,
			RandomState randomState, SurfaceRules.RuleSource surfaceRule) {
		super(generator, level);
	}
}
