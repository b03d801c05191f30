/*
 * Checks that Mc3BlueMapWorld gives BlueMap a world id and chunks whose block states come from the
 * level's resident cubes. The cube is retained and written first, then read back through BlueMap's
 * chunk at block coordinates. The repository is unloaded at the end.
 */
package dev.mc3.compat.bluemap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bluecolored.bluemap.core.world.Chunk;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.HostWorld;
import dev.mc3.server.LevelCubeRepository;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22: BlueMap reads a cubic level's blocks from its resident cubes, held by a view. */
class Mc3BlueMapWorldTest {
	@Test
	void chunkServesTheResidentCubesBlocks(@TempDir Path world) throws Exception {
		ServerLevel level = HostWorld.server(world).overworld();
		// A cube some player's view holds, within the layers' range.
		LevelCubeRepository repository = LevelCubeRepository.get(level);
		// Retaining the cube keeps it resident for both the synchronous write and the read through
		// BlueMap.
		repository.retain(CubePos.of(-1, 2, 2));
		// Local (3, 4, 5) in cube (-1, 2, 2) is block (-16 + 3, 32 + 4, 32 + 5) = (-13, 36, 37).
		repository.demandResidentForSynchronousWrite(CubePos.of(-1, 2, 2)).setBlockState(3, 4, 5, Blocks.GLOWSTONE.defaultBlockState());
		Mc3BlueMapWorld blueMap = new Mc3BlueMapWorld(level);
		// The id joins "mc3_" with the dimension's namespace and path.
		assertEquals("mc3_minecraft_overworld", blueMap.getId());
		Chunk chunk = blueMap.getChunkAtBlock(-13, 37);
		assertEquals("minecraft:glowstone", chunk.getBlockState(-13, 36, 37).getFormatted());
		// One block up, at y 37, the same cube still reads stone.
		assertEquals("minecraft:stone", chunk.getBlockState(-13, 37, 37).getFormatted());
		LevelCubeRepository.unload(level);
	}
}
