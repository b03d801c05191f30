/*
 * Checks that VoxyCompat passes applied cubes to Voxy's raw ingest list only when they meet its
 * section-Y and light rules, and that each ingest holds its own copy of the sky light.
 */
package dev.mc3.compat.voxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.TestClient;

import java.util.List;

import me.cortex.voxy.common.world.service.VoxelIngestService;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J21: applied cubes reach Voxy's raw ingest with copies of their light, within Voxy's Y range. */
class VoxyCompatTest {
	@Test
	void appliedCubesAreIngestedWithTheirLight() {
		final ClientLevel level = TestClient.client(Vec3.ZERO).level;
		final List<VoxelIngestService.RawIngest> ingests = VoxelIngestService.ingests();
		// The ingest list is static, so it is cleared before counting.
		ingests.clear();
		final DataLayer sky = new DataLayer(15);
		// Y 127 is the top of Voxy's range, so this cube is ingested.
		VoxyCompat.onCubeApplied(level, CubePos.of(1, 127, 3), null, sky, null);
		// Y 128 is one past that range, so this cube is skipped.
		VoxyCompat.onCubeApplied(level, CubePos.of(1, 128, 3), null, sky, null);
		// A cube carrying only the second light layer is not ingested in this level.
		VoxyCompat.onCubeApplied(level, CubePos.of(1, 5, 3), null, null, new DataLayer(4));

		assertEquals(1, ingests.size());
		final VoxelIngestService.RawIngest ingest = ingests.get(0);
		assertEquals(List.of(1, 127, 3), List.of(ingest.x(), ingest.y(), ingest.z()));
		// The ingest holds a different DataLayer object whose bytes equal the original's.
		assertNotSame(sky, ingest.skyLight());
		assertArrayEquals(sky.getData(), ingest.skyLight().getData());
	}
}
