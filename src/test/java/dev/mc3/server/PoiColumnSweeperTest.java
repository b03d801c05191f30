/*
 * Fills the overworld's POI section storage through a mixin accessor with 20 listed columns of
 * three sections each, plus one section of a column that is not listed. It then runs
 * PoiColumnSweeper.tick twice, checking that each tick drops at most sixteen columns and that the
 * level's entry is removed on unload.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.mixin.server.SectionStorageAccessor;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoiColumnSweeperTest {
	@Test
	void eachTickDropsTheSectionsOfAtMostSixteenUnheldColumns(@TempDir Path world) throws Exception {
		ServerLevel level = HostWorld.server(world).overworld();
		SectionStorageAccessor poi = (SectionStorageAccessor) level.getPoiManager();
		// The bottom, zero and top section Ys, one section each per column.
		int[] sectionYs = {level.getMinSectionY(), 0, level.getMaxSectionY()};
		for (int x = 0; x < 20; x++) {
			poi.mc3$getLoadedChunks().add(ChunkPos.pack(x, -3));
			for (int sectionY : sectionYs) {
				poi.mc3$getStorage().put(SectionPos.asLong(x, sectionY, -3), Optional.empty());
			}
		}
		// A column the storage does not list as loaded is not swept.
		long unlisted = SectionPos.asLong(0, 0, 5);
		poi.mc3$getStorage().put(unlisted, Optional.empty());

		PoiColumnSweeper.tick(level);
		// 20 - 16 = 4 columns are left, with their 12 sections plus the unlisted section.
		assertEquals(4, poi.mc3$getLoadedChunks().size());
		assertEquals(4 * 3 + 1, poi.mc3$getStorage().size());
		PoiColumnSweeper.tick(level);
		assertTrue(poi.mc3$getLoadedChunks().isEmpty());
		// The second tick takes the last 4 columns, leaving only the unlisted section.
		assertEquals(1, poi.mc3$getStorage().size());
		assertTrue(poi.mc3$getStorage().containsKey(unlisted));

		// An unloaded level is let go: its entry would hold it through the chunk map.
		ServerLevelEvents.UNLOAD.invoker().onLevelUnload(level.getServer(), level);
		assertFalse(PoiColumnSweeper.LEVELS.containsKey(level));
	}
}
