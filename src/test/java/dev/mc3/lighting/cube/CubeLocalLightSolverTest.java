/*
 * Builds one section with glowstone at x 2 and a full stone wall at x 5. The solver gets a
 * resolved east face that reports level 12 everywhere. The test checks the block light on both
 * sides of the wall and which faces remain unresolved.
 */
package dev.mc3.lighting.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mc3.api.cube.CubePos;

import java.util.EnumSet;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.junit.jupiter.api.Test;

class CubeLocalLightSolverTest {
	@Test
	void blockLightSpreadsFromTheSourceAndStopsAtAnOpaqueWall() {
		final Holder<Biome> plains = Holder.direct(new Biome());
		final IdMapper<Holder<Biome>> biomes = new IdMapper<>();
		biomes.add(plains);
		// The container factory defaults to air and has a single plains biome holder.
		final LevelChunkSection section = new LevelChunkSection(new PalettedContainerFactory(
				Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), biomes, plains));
		section.setBlockState(2, 8, 8, Blocks.GLOWSTONE.defaultBlockState(), false);
		for (int y = 0; y < 16; y++) {
			for (int z = 0; z < 16; z++) {
				section.setBlockState(5, y, z, Blocks.STONE.defaultBlockState(), false);
			}
		}
		final var boundaries = CubeLocalLightSolver.BoundaryConditions.builder()
				.resolved(Direction.EAST, (x, y, z) -> 12)
				.build();

		final CubeLightVolume light = CubeLocalLightSolver.solveBlockLight(CubePos.of(0, 0, 0), section, boundaries);

		assertEquals(15, light.light(2, 8, 8));
		assertEquals(14, light.light(3, 8, 8));
		assertEquals(13, light.light(2, 8, 10));
		// Two steps west of the source the light is 15 - 2 = 13. The west face is unresolved, so
		// nothing adds light from that side.
		assertEquals(13, light.light(0, 8, 8));
		assertEquals(0, light.light(5, 8, 8));
		// East of the wall only the resolved east face lights the cube, one level less per step.
		assertEquals(12, light.light(15, 0, 0));
		// East light runs from 12 at x 15 and drops one level per block, so at x 6, nine steps in,
		// it is 12 - 9 = 3. The glowstone's light cannot pass the stone wall.
		assertEquals(3, light.light(6, 8, 8));
		// Only a face given a resolved boundary leaves the unresolved set.
		assertEquals(EnumSet.complementOf(EnumSet.of(Direction.EAST)), light.unresolvedFaces());
	}
}
