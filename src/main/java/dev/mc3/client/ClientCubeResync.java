/*
 * Client tick driver: in a cubic level, every SCAN_INTERVAL_TICKS ticks it walks the cubes around
 * the player that the tracking view covers, asks the client cube cache which have arrived, and
 * sends the ones missing in two consecutive scans. The three statics hold the level being scanned,
 * the countdown and the previous scan's missing set. clear resets all three, and tick calls it
 * whenever there is no level, no player or the level is not cubic.
 */
package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.server.CubeTrackingView;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

// Periodically scans the tracked cube set for cubes the client cache has not received and
// reports the ones still missing on consecutive scans to the server in a resync request.
public final class ClientCubeResync {
	static final int SCAN_INTERVAL_TICKS = 40;

	private static int ticksUntilScan = SCAN_INTERVAL_TICKS;
	private static @Nullable ClientLevel scannedLevel;
	private static ObjectSet<CubePos> missingLastScan = new ObjectOpenHashSet<>();

	private ClientCubeResync() { }

	public static void tick(final Minecraft client) {
		final ClientLevel level = client.level;
		if (level == null || client.player == null || !CubicClientState.isCubic(level)) {
			clear();
			return;
		}
		// The first tick in a new level only resets state and returns, so no scan runs on that
		// tick.
		if (scannedLevel != level) {
			// New world / dimension change: previous verdicts are stale.
			scannedLevel = level;
			missingLastScan = new ObjectOpenHashSet<>();
			ticksUntilScan = SCAN_INTERVAL_TICKS;
			return;
		}
		// Counting down from 40, the scan runs on the 40th call after a reset. The first scan
		// compares against an empty set, so nothing can be reported before the second scan, about
		// 80 ticks after entering the level.
		if (--ticksUntilScan > 0) {
			return;
		}
		ticksUntilScan = SCAN_INTERVAL_TICKS;

		final int horizontalRadius = client.options.getEffectiveRenderDistance();
		final int verticalRadius = CubicClientState.effectiveVerticalViewDistance(level, horizontalRadius);
		final SectionPos playerSection = SectionPos.of(client.player.position());
		final ObjectSet<CubePos> missing = scanMissing(level, playerSection, horizontalRadius, verticalRadius);
		final List<CubePos> report = persistentlyMissing(missing, missingLastScan, playerSection, CubeResyncRequestPayload.MAX_CUBES);
		// Replaced even when nothing is sent, so only the immediately preceding scan counts; a
		// cube that arrives between scans drops out.
		missingLastScan = missing;

		// The scan state is already updated here, so scanning continues even when the server
		// cannot receive the payload.
		if (report.isEmpty() || !ClientPlayNetworking.canSend(CubeResyncRequestPayload.TYPE)) {
			return;
		}
		if (Mc3Config.get().debugCubeTraffic) {
			Mc3.LOGGER.info("MC³ C2S cube_resync_request reporting {} persistently missing cubes", report.size());
		}
		ClientPlayNetworking.send(new CubeResyncRequestPayload(report));
	}

	public static void clear() {
		scannedLevel = null;
		missingLastScan = new ObjectOpenHashSet<>();
		ticksUntilScan = SCAN_INTERVAL_TICKS;
	}

	/**
	 * Loops over the axis-aligned box given by the radii, clamped to the legal cube coordinate
	 * range. contains then drops box positions outside the tracking view's shape. For example,
	 * radii 8 and 4 give a 17 by 9 by 17 box of 2601 positions before filtering.
	 */
	private static ObjectSet<CubePos> scanMissing(final ClientLevel level, final SectionPos playerSection,
			final int horizontalRadius, final int verticalRadius) {
		final ObjectSet<CubePos> missing = new ObjectOpenHashSet<>();
		final int minX = Math.max(CubePos.MIN_CUBE_COORDINATE, playerSection.x() - horizontalRadius);
		final int maxX = Math.min(CubePos.MAX_CUBE_COORDINATE, playerSection.x() + horizontalRadius);
		final int minY = Math.max(CubePos.MIN_CUBE_COORDINATE, playerSection.y() - verticalRadius);
		final int maxY = Math.min(CubePos.MAX_CUBE_COORDINATE, playerSection.y() + verticalRadius);
		final int minZ = Math.max(CubePos.MIN_CUBE_COORDINATE, playerSection.z() - horizontalRadius);
		final int maxZ = Math.min(CubePos.MAX_CUBE_COORDINATE, playerSection.z() + horizontalRadius);
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					if (!CubeTrackingView.contains(playerSection.x(), playerSection.y(), playerSection.z(),
							horizontalRadius, verticalRadius, x, y, z)) {
						continue;
					}
					if (!ClientCubeCache.hasReceivedCube(level, x, y, z)) {
						missing.add(CubePos.of(x, y, z));
					}
				}
			}
		}
		return missing;
	}

	// Two-pass debounce: a cube must be missing in two consecutive scans (>= SCAN_INTERVAL_TICKS apart)
	// to be reported; results are sorted by distance to the player and capped at limit.
	static List<CubePos> persistentlyMissing(final ObjectSet<CubePos> missingNow, final ObjectSet<CubePos> missingBefore,
			final SectionPos playerSection, final int limit) {
		final List<CubePos> persistent = new ArrayList<>();
		for (final CubePos cube : missingNow) {
			if (missingBefore.contains(cube)) {
				persistent.add(cube);
			}
		}
		// Section coordinates are used directly as cube coordinates for the distance origin.
		final CubePos playerCube = CubePos.of(playerSection.x(), playerSection.y(), playerSection.z());
		// Nearest cubes come first; the natural-order tie-break makes the order deterministic when
		// distances are equal, since hash-set iteration order is not.
		persistent.sort(Comparator.comparingLong((CubePos cube) -> cube.distSqr(playerCube)).thenComparing(Comparator.naturalOrder()));
		// Truncation keeps only the nearest limit cubes, and List.copyOf detaches them from the
		// larger list.
		return persistent.size() <= limit ? persistent : List.copyOf(persistent.subList(0, limit));
	}
}
