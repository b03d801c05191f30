/*
 * Builds the MC³ lines for the debug screen: one line from client cube-cache counts, plus lines
 * captured on the integrated server's thread, placed before the "Debug charts:" footer or appended
 * at the end. Server lines are captured at most every 250 ms, and only while no earlier capture is
 * still queued for the same server. The server thread publishes its results through volatile
 * fields that the client thread reads. The expected cube count is cached per view key, so it is
 * recounted only when the view changes.
 */
package dev.mc3.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.CubeTrackingView;
import dev.mc3.server.Mc3DebugStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The client and integrated-server halves of the MC³ debug-screen panel.
 */
public final class Mc3DebugOverlay {
    private static final long SERVER_CAPTURE_INTERVAL_MILLIS = 250L;

    /**
     * Written by the server-thread task and read by the client thread, so it is volatile; the
     * whole list is swapped at once rather than edited.
     */
    private static volatile List<String> serverLines = List.of();
    /** The server a queued capture has not run on yet; a stopped server may never run it. */
    private static volatile @Nullable IntegratedServer captureServer;
    /**
     * Only read and written on the client thread.
     */
    private static long lastServerCaptureMillis;
    private static @Nullable ViewKey expectedViewKey;
    private static int expectedViewCount;

    private Mc3DebugOverlay() {
    }

    public static void appendLines(final Minecraft minecraft, final List<String> lines) {
        final @Nullable ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null || !CubicClientState.isCubic(level)) {
            // Not in a cubic world: drop the cached server lines and view key.
            serverLines = List.of();
            expectedViewKey = null;
            return;
        }

        final List<String> mc3Lines = new ArrayList<>();
        mc3Lines.add(clientLine(minecraft, level));
        refreshServerLines(minecraft, level);
        mc3Lines.addAll(serverLines);

        // The MC³ lines go just above the first line starting with "Debug charts:", so they stay
        // with the other status lines; if no such line exists, they are appended.
        int footerIndex = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("Debug charts:")) {
                footerIndex = i;
                break;
            }
        }
        if (footerIndex >= 0) {
            lines.addAll(footerIndex, mc3Lines);
        } else {
            lines.addAll(mc3Lines);
        }
    }

    private static String clientLine(final Minecraft minecraft, final ClientLevel level) {
        return String.format(
                Locale.ROOT,
                "[MC3] cubes %d/%d (%d mirrored, +%d pending) | render %d light, %d relight queued",
                ClientCubeCache.knownSectionCount(),
                expectedCubeCount(minecraft, level),
                ClientCubeCache.mirroredSectionCount(),
                ClientCubeCache.pendingMirrorCount(),
                ClientCubeCache.pendingLightUpdateCount(),
                ClientCubeCache.pendingTopologyRelightCount());
    }

    private static int expectedCubeCount(final Minecraft minecraft, final ClientLevel level) {
        final var centre = CubePos.ofBlock(
                minecraft.player.getBlockX(), minecraft.player.getBlockY(), minecraft.player.getBlockZ());
        final var horizontal = minecraft.options.getEffectiveRenderDistance();
        final var vertical = CubicClientState.effectiveVerticalViewDistance(level, horizontal);
        final var key = new ViewKey(centre, horizontal, vertical);
        // Record equality compares the centre and both radii, so the count is recomputed only when
        // the player enters another cube or a view distance changes.
        if (!key.equals(expectedViewKey)) {
            expectedViewKey = key;
            expectedViewCount = CubeTrackingView.countContained(centre, horizontal, vertical);
        }
        return expectedViewCount;
    }

    private static void refreshServerLines(final Minecraft minecraft, final ClientLevel level) {
        final var server = minecraft.getSingleplayerServer();
        if (server == null) {
            serverLines = List.of();
            return;
        }
        final long now = Util.getMillis();
        // Example: a capture queued at 1000 ms blocks new ones until its task clears
        // captureServer; at 1200 ms the interval also blocks, and from 1250 ms a new capture may
        // queue.
        if (captureServer == server || now - lastServerCaptureMillis < SERVER_CAPTURE_INTERVAL_MILLIS) {
            return;
        }
        final var serverLevel = server.getLevel(level.dimension());
        if (serverLevel == null) {
            serverLines = List.of();
            return;
        }
        // The timestamp is stamped only when a capture is actually queued.
        lastServerCaptureMillis = now;
        final var playerId = minecraft.player.getUUID();
        captureServer = server;
        // The task runs on the server thread; any RuntimeException yields empty lines, and finally
        // always releases captureServer so the next capture can queue.
        server.execute(() -> {
            try {
                serverLines = Mc3DebugStatus.overlayLines(serverLevel, playerId);
            } catch (final RuntimeException failure) {
                serverLines = List.of();
            } finally {
                captureServer = null;
            }
        });
    }

    private record ViewKey(CubePos centre, int horizontalRadius, int verticalRadius) {
    }
}
