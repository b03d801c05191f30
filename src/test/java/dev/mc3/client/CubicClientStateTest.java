/*
 * Checks how CubicClientState turns a level config into a cubic level with a vertical view
 * distance. The level extractor reloads only when that distance changes. Section positions are
 * tested against a window centred on the player's section. The second test shows that a config
 * naming a dimension type applies to a level of that type. Each test clears the static client
 * state in finally.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.Cubic;
import dev.mc3.net.payload.CubicLevelConfigPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J16: the render window the renderer mixins size and test follows the camera over the server's vertical distance. */
class CubicClientStateTest {
	@Test
	void windowFollowsTheCameraOverTheConfiguredVerticalDistance() {
		final Minecraft client = TestClient.client(new Vec3(8, 8, 8));
		final ClientLevel level = client.level;
		try {
			// Until a config arrives, the level is not cubic and the effective distance falls back
			// to Cubic.verticalViewDistance of the 12 passed in.
			assertFalse(CubicClientState.isCubic(level));
			assertEquals(Cubic.verticalViewDistance(12), CubicClientState.effectiveVerticalViewDistance(level, 12));
			final CubicLevelConfigPayload config = new CubicLevelConfigPayload(level.dimension().identifier(), 3);
			// Applying the same config twice causes one reload, not two.
			CubicClientState.onLevelConfig(client, config);
			CubicClientState.onLevelConfig(client, config);
			assertTrue(CubicClientState.isCubic(level));
			assertEquals(3, CubicClientState.effectiveVerticalViewDistance(level, 12));
			assertEquals(1, client.levelExtractor.reloads());
			// A changed distance of 5 takes effect and triggers a second reload.
			CubicClientState.onLevelConfig(client, new CubicLevelConfigPayload(level.dimension().identifier(), 5));
			assertEquals(List.of(5, 2), List.of(CubicClientState.effectiveVerticalViewDistance(level, 12),
					client.levelExtractor.reloads()));

			// With the player in section (0, 0, 0) and a vertical distance of 5, section Y 5 is
			// inside and 6 is outside; horizontally, 12 is inside and 13 is outside.
			assertEquals(List.of(true, false, true, false), List.of(
					CubicClientState.isWithinCubeView(level, SectionPos.asLong(0, 5, 0)),
					CubicClientState.isWithinCubeView(level, SectionPos.asLong(0, 6, 0)),
					CubicClientState.isWithinCubeView(level, SectionPos.asLong(12, 0, 0)),
					CubicClientState.isWithinCubeView(level, SectionPos.asLong(13, 0, 0))));
			// Y 1,000,000 is section 62,500, so the window moves with the player: sections 62,495
			// to 62,505 are inside and section 5 no longer is.
			client.player.setPos(8, 1_000_000, 8);
			assertEquals(List.of(false, true, true), List.of(
					CubicClientState.isWithinCubeView(level, SectionPos.asLong(0, 5, 0)),
					CubicClientState.isWithinCubeView(level, SectionPos.asLong(0, 62_505, 0)),
					CubicClientState.isWithinCubeView(level, SectionPos.asLong(0, 62_495, 0))));
		} finally {
			CubicClientState.clear();
			ClientPlayerReadiness.clear();
		}
	}

	@Test
	void aConfigForTheDimensionTypeCoversEveryLevelOfThatType() {
		// The config's identifier names a dimension type, mc3:cubic, rather than a dimension.
		final ResourceKey<DimensionType> cubic = ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.parse("mc3:cubic"));
		final Minecraft client = TestClient.client(Vec3.ZERO,
				new MappedRegistry<DimensionType>(Registries.DIMENSION_TYPE).register(cubic, new DimensionType(true)));
		try {
			CubicClientState.onLevelConfig(client, new CubicLevelConfigPayload(cubic.identifier(), 7));
			assertTrue(CubicClientState.isCubic(client.level));
			// The configured 7 overrides the fallback argument 2.
			assertEquals(7, CubicClientState.verticalViewDistance(client.level, 2));
		} finally {
			CubicClientState.clear();
			ClientPlayerReadiness.clear();
		}
	}
}
