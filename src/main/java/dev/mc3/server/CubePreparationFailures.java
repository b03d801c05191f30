/*
 * Records which cubes failed preparation terminally; every method holds the object's monitor.
 * clear raises an epoch, so failures from preparations started before it come back STALE and are
 * not recorded.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class CubePreparationFailures {
    private final Set<CubePos> terminalCubes = new HashSet<>();
    private long epoch;

    synchronized long epoch() {
        return epoch;
    }

    synchronized Disposition record(CubePos cube, Throwable failure, long preparationEpoch) {
        Objects.requireNonNull(cube, "cube");
        // Example: a preparation starts at epoch 2 and a clear raises the epoch to 3, so the
        // failure it reports is STALE and is ignored.
        if (preparationEpoch != epoch) return Disposition.STALE;
        if (!LevelCubeRepository.isTerminalFailure(failure)) return Disposition.TRANSIENT;
        // The first terminal failure for a cube adds it; a repeat for the same cube reports
        // TERMINAL_REPEATED without any other change.
        return terminalCubes.add(cube)
                ? Disposition.TERMINAL_FIRST
                : Disposition.TERMINAL_REPEATED;
    }

    synchronized boolean blocks(CubePos cube) {
        return terminalCubes.contains(Objects.requireNonNull(cube, "cube"));
    }

    synchronized int terminalCount() {
        return terminalCubes.size();
    }

    synchronized void prune(Set<CubePos> pendingCubes) {
        // This changes the caller's set in place by removing every cube that is blocked.
        Objects.requireNonNull(pendingCubes, "pendingCubes")
                .removeIf(terminalCubes::contains);
    }

    synchronized void clear() {
        epoch++;
        terminalCubes.clear();
    }

    enum Disposition {
        TRANSIENT,
        TERMINAL_FIRST,
        TERMINAL_REPEATED,
        STALE
    }
}
