/*
 * Generates two overworld cubes through the level's cube repository and checks that their sky and
 * block light come out as uniform compact layers. It then runs CubeGenerationLight.solveBlockLight
 * directly on one section holding glowstone, with a fully lit upper neighbour. The nibble helper
 * reads single cells from the 2048-byte light array the solver returns, so the assertions can
 * trace light falling off one level per block from the source and from the top face.
 */
package dev.mc3.lighting.cube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.CubeData;
import dev.mc3.server.HostWorld;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.ResidentCube;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeGenerationLightTest {
	/**
	 * Reads one 4-bit light value. The cell index packs y, z and x at shifts of 8, 4 and 0, two
	 * cells share each byte, and even indices sit in the low nibble. For (8, 8, 8) the index is
	 * 2184, which is the low half of byte 1092.
	 */
	private static int nibble(byte[] light, int x, int y, int z) {
		int index = y << 8 | z << 4 | x;
		return (light[index >> 1] >> ((index & 1) << 2)) & 15;
	}

	@Test
	void generatedCubesAreLitFromTheCubesAboveAndTravelAsCompactLayers(@TempDir Path world) throws Exception {
		ServerLevel level = HostWorld.server(world).overworld();
		// Each level has its own repository, and this one is released with unload before the test
		// returns.
		LevelCubeRepository repository = LevelCubeRepository.get(level);
		// The overworld layer's stand-in terrain is solid below Y 128: cube y 8 is open sky, cube y 7 its buried top.
		ResidentCube open = repository.demandResidentForSynchronousWrite(CubePos.of(0, 8, 0));
		ResidentCube buried = repository.demandResidentForSynchronousWrite(CubePos.of(0, 7, 0));
		// Both cubes were demanded synchronously, so their light has to be authoritative before
		// the snapshots are encoded.
		assertTrue(open.hasAuthoritativeLight() && buried.hasAuthoritativeLight());
		CubeWithLightV2Payload openPayload = CubeData.build(open.snapshot());
		CubeWithLightV2Payload buriedPayload = CubeData.build(buried.snapshot());
		assertEquals(CompactLightLayer.uniform(15), openPayload.skyLight());
		assertEquals(CompactLightLayer.uniform(0), buriedPayload.skyLight());
		assertEquals(CompactLightLayer.uniform(0), openPayload.blockLight());
		// A uniform layer costs a single byte on the wire, against 2049 for a packed one.
		assertEquals(1, openPayload.skyLight().encodedSize());
		LevelCubeRepository.unload(level);
	}

	@Test
	void blockLightIsSolvedInTheCubeAndEntersAcrossResolvedFaces(@TempDir Path world) throws Exception {
		LevelChunkSection section = new LevelChunkSection(HostWorld.server(world).overworld().palettedContainerFactory());
		section.setBlockState(8, 8, 8, Blocks.GLOWSTONE.defaultBlockState(), false);
		byte[] litAbove = new byte[2048];
		Arrays.fill(litAbove, (byte) 0xFF);
		// Only the upward neighbour is supplied and every other side gets null, so outside light
		// can enter through the top face alone. litAbove is all 0xFF, which is level 15 in every
		// cell.
		byte[] light = CubeGenerationLight.solveBlockLight(CubePos.of(0, 5, 0), section,
				side -> side == Direction.UP ? litAbove : null);
		assertEquals(15, nibble(light, 8, 8, 8));
		// Two blocks above the glowstone the light is 15 - 2 = 13.
		assertEquals(13, nibble(light, 8, 10, 8));
		// The upper neighbour's light crosses the top face losing one level, and fades to nothing at the bottom.
		assertEquals(14, nibble(light, 0, 15, 0));
		// At y 0 the neighbour's light would be 14 - 15, so it is gone. The glowstone at (8, 8, 8)
		// is 24 steps away, too far to reach this corner.
		assertEquals(0, nibble(light, 0, 0, 0));
	}
}
