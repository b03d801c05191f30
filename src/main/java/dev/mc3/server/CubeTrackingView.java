/*
 * Models a box of cube positions around a center, square horizontally and with its own vertical
 * reach, and lists or counts the cubes inside it. Every enumeration clamps to the legal cube
 * coordinate range and then filters through the static eight-argument contains test, so membership
 * is decided in one place. Negative radii mark an inactive view that contains nothing, which is
 * what EMPTY uses. difference compares two views and reports each cube that only one of them
 * covers, with onEnter for the new view and onLeave for the old one.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.function.Consumer;

public final class CubeTrackingView {

    /**
     * Radii of -1 make this view inactive, so it contains nothing and forEach visits nothing; the
     * public factories reject negative radii, so only this constant is inactive.
     */
    public static final CubeTrackingView EMPTY = new CubeTrackingView(CubePos.of(0, 0, 0), -1, -1);

    private final CubePos center;

    private final int horizontalRadius;

    private final int verticalRadius;

    private CubeTrackingView(CubePos center, int horizontalRadius, int verticalRadius) {
        this.center = center;
        this.horizontalRadius = horizontalRadius;
        this.verticalRadius = verticalRadius;
    }

    public static CubeTrackingView of(CubePos center, int radius) {

        return of(center, radius, radius);
    }

    /**
     * Radii of zero are accepted and give a view of just the center cube.
     */
    public static CubeTrackingView of(CubePos center, int horizontalRadius, int verticalRadius) {
        if (horizontalRadius < 0) {
            throw new IllegalArgumentException("horizontalRadius must be >= 0, got " + horizontalRadius);
        }

        if (verticalRadius < 0) {
            throw new IllegalArgumentException("verticalRadius must be >= 0, got " + verticalRadius);
        }

        return new CubeTrackingView(center, horizontalRadius, verticalRadius);
    }

    /**
     * Reports cubes in to but not in from through onEnter, and cubes in from but not in to through
     * onLeave; cubes in both, or in neither, are never reported.
     */
    public static void difference(
            CubeTrackingView from,
            CubeTrackingView to,
            Consumer<CubePos> onEnter,
            Consumer<CubePos> onLeave
    ) {
        // Equal views cover the same cubes, so nothing is reported.
        if (from.equals(to)) {
            return;
        }

        // With an inactive side or disjoint boxes there is no overlap to filter, so every cube of
        // from leaves and every cube of to enters; onLeave runs before onEnter here.
        if (!from.isActive() || !to.isActive() || !from.boxIntersects(to)) {
            from.forEach(onLeave);
            to.forEach(onEnter);
            return;
        }

        // Scan the union of both boxes, clamped to the legal cube coordinate range
        int minX = Math.max(
                CubePos.MIN_CUBE_COORDINATE,
                Math.min(from.center.x() - from.horizontalRadius, to.center.x() - to.horizontalRadius)
        );
        int minY = Math.max(
                CubePos.MIN_CUBE_COORDINATE,
                Math.min(from.center.y() - from.verticalRadius, to.center.y() - to.verticalRadius)
        );
        int minZ = Math.max(
                CubePos.MIN_CUBE_COORDINATE,
                Math.min(from.center.z() - from.horizontalRadius, to.center.z() - to.horizontalRadius)
        );
        int maxX = Math.min(
                CubePos.MAX_CUBE_COORDINATE,
                Math.max(from.center.x() + from.horizontalRadius, to.center.x() + to.horizontalRadius)
        );
        int maxY = Math.min(
                CubePos.MAX_CUBE_COORDINATE,
                Math.max(from.center.y() + from.verticalRadius, to.center.y() + to.verticalRadius)
        );
        int maxZ = Math.min(
                CubePos.MAX_CUBE_COORDINATE,
                Math.max(from.center.z() + from.horizontalRadius, to.center.z() + to.horizontalRadius)
        );

        // Example: from at (0,0,0) radius 1 and to at (1,0,0) radius 1 scan x from -1 to 2; the
        // nine cubes at x = -1 go to onLeave and the nine at x = 2 go to onEnter.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean saw = from.contains(x, y, z);
                    boolean sees = to.contains(x, y, z);

                    if (saw == sees) {
                        continue;
                    }

                    if (sees) {
                        onEnter.accept(CubePos.of(x, y, z));
                    } else {
                        onLeave.accept(CubePos.of(x, y, z));
                    }
                }
            }
        }
    }

    public CubePos center() {
        return center;
    }

    public int horizontalRadius() {
        return horizontalRadius;
    }

    public int verticalRadius() {
        return verticalRadius;
    }

    public boolean contains(CubePos pos) {
        return contains(pos.x(), pos.y(), pos.z());
    }

    /**
     * Delegates to the static test with this view's center and radii, so inactive views answer
     * false.
     */
    public boolean contains(int x, int y, int z) {
        return contains(center.x(), center.y(), center.z(), horizontalRadius, verticalRadius, x, y, z);
    }

    public static boolean contains(int centerX, int centerY, int centerZ, int radius, int x, int y, int z) {
        return contains(centerX, centerY, centerZ, radius, radius, x, y, z);
    }

    /**
     * Horizontal distance is the larger of the x and z offsets, so the footprint is a square, not
     * a circle. Example: center (0,0,0), horizontal 2, vertical 1 contains (2,1,-2) but not
     * (3,0,0) or (0,2,0).
     */
    public static boolean contains(
            int centerX,
            int centerY,
            int centerZ,
            int horizontalRadius,
            int verticalRadius,
            int x,
            int y,
            int z
    ) {
        if (horizontalRadius < 0 || verticalRadius < 0) {
            return false;
        }

        // Widening to long keeps the offsets exact even when a coordinate and the center lie at
        // opposite ends of the int range.
        long dx = (long) x - centerX;
        long dy = (long) y - centerY;
        long dz = (long) z - centerZ;

        return Math.max(Math.abs(dx), Math.abs(dz)) <= horizontalRadius
                && Math.abs(dy) <= verticalRadius;
    }

    /**
     * Visits cubes in x, then y, then z order, each at most once.
     */
    public void forEach(Consumer<CubePos> consumer) {
        if (!isActive()) {
            return;
        }

        // Clamping keeps the loops inside the legal cube range, so views near the world edge yield
        // fewer cubes.
        int minX = Math.max(CubePos.MIN_CUBE_COORDINATE, center.x() - horizontalRadius);
        int maxX = Math.min(CubePos.MAX_CUBE_COORDINATE, center.x() + horizontalRadius);
        int minY = Math.max(CubePos.MIN_CUBE_COORDINATE, center.y() - verticalRadius);
        int maxY = Math.min(CubePos.MAX_CUBE_COORDINATE, center.y() + verticalRadius);
        int minZ = Math.max(CubePos.MIN_CUBE_COORDINATE, center.z() - horizontalRadius);
        int maxZ = Math.min(CubePos.MAX_CUBE_COORDINATE, center.z() + horizontalRadius);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Every cube in the clamped box passes this test; it holds the same rule that
                    // contains applies elsewhere.
                    if (contains(x, y, z)) {
                        consumer.accept(CubePos.of(x, y, z));
                    }
                }
            }
        }
    }

    private boolean isActive() {
        return horizontalRadius >= 0 && verticalRadius >= 0;
    }

    /**
     * Counts by enumeration rather than by formula so clamping at the world edge is honoured; away
     * from the edge the result is (2h+1)^2 times (2v+1), for example 9 for h = 1 and v = 0.
     */
    public static int countContained(CubePos center, int horizontalRadius, int verticalRadius) {
        if (horizontalRadius < 0 || verticalRadius < 0) {
            return 0;
        }

        int minX = Math.max(CubePos.MIN_CUBE_COORDINATE, center.x() - horizontalRadius);
        int maxX = Math.min(CubePos.MAX_CUBE_COORDINATE, center.x() + horizontalRadius);
        int minY = Math.max(CubePos.MIN_CUBE_COORDINATE, center.y() - verticalRadius);
        int maxY = Math.min(CubePos.MAX_CUBE_COORDINATE, center.y() + verticalRadius);
        int minZ = Math.max(CubePos.MIN_CUBE_COORDINATE, center.z() - horizontalRadius);
        int maxZ = Math.min(CubePos.MAX_CUBE_COORDINATE, center.z() + horizontalRadius);
        int count = 0;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (contains(center.x(), center.y(), center.z(), horizontalRadius, verticalRadius, x, y, z)) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Tests whether the two unclamped boxes overlap on every axis, which means the per-axis center
     * distance is at most the sum of the radii; touching edges count as overlap.
     */
    private boolean boxIntersects(CubeTrackingView other) {
        return Math.abs(center.x() - other.center.x()) <= horizontalRadius + other.horizontalRadius
                && Math.abs(center.y() - other.center.y()) <= verticalRadius + other.verticalRadius
                && Math.abs(center.z() - other.center.z()) <= horizontalRadius + other.horizontalRadius;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof CubeTrackingView other)) {
            return false;
        }

        return horizontalRadius == other.horizontalRadius
                && verticalRadius == other.verticalRadius
                && center.equals(other.center);
    }

    /**
     * Combines the same three fields that equals compares, so equal views hash alike.
     */
    @Override
    public int hashCode() {
        int result = center.hashCode();

        result = 31 * result + horizontalRadius;

        return 31 * result + verticalRadius;
    }

    @Override
    public String toString() {
        return "CubeTrackingView[center=" + center
                + ", horizontalRadius=" + horizontalRadius
                + ", verticalRadius=" + verticalRadius + "]";
    }

}
