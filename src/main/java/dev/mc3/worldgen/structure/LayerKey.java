/*
 * Holds a layer's vertical extent as an inclusive block-Y range checked against the cubic world
 * boundary both when constructed and when decoded. It offers cube-Y conversions, block and bounds
 * containment, cube overlap and an ordering by minY then maxY.
 */
package dev.mc3.worldgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;

import java.util.Objects;

/**
 * Stable identity of an immutable layer's vertical extent, in block coordinates.
 */
public record LayerKey(int minY, int maxY) implements Comparable<LayerKey> {

    /**
     * Each field is range-checked here, but the min_y <= max_y rule is applied in CODEC so bad
     * input becomes a DataResult error rather than an exception from the LayerKey constructor.
     */
    private record Encoded(int minY, int maxY) {
        private static final Codec<Encoded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(CubePos.MIN_BLOCK_COORDINATE, CubePos.MAX_BLOCK_COORDINATE)
                        .fieldOf("min_y").forGetter(Encoded::minY),
                Codec.intRange(CubePos.MIN_BLOCK_COORDINATE, CubePos.MAX_BLOCK_COORDINATE)
                        .fieldOf("max_y").forGetter(Encoded::maxY)
        ).apply(instance, Encoded::new));
    }

    public static final Codec<LayerKey> CODEC = Encoded.CODEC.comapFlatMap(
            encoded -> encoded.minY <= encoded.maxY
                    ? DataResult.success(new LayerKey(encoded.minY, encoded.maxY))
                    : DataResult.error(() -> "Layer key min_y must not exceed max_y, got "
                    + encoded.minY + ".." + encoded.maxY),
            key -> new Encoded(key.minY, key.maxY)
    );

    public LayerKey {
        // Both ends must be valid block coordinates, checked before ordering so an out-of-world
        // pair reports the boundary error first.
        if (!CubePos.isBlockCoordinate(minY) || !CubePos.isBlockCoordinate(maxY)) {
            throw new IllegalArgumentException("Layer key is outside the cubic world boundary: "
                    + minY + ".." + maxY);
        }
        if (minY > maxY) {
            throw new IllegalArgumentException("Layer key minY must not exceed maxY, got "
                    + minY + ".." + maxY);
        }
    }

    public static LayerKey of(Layer layer) {
        Objects.requireNonNull(layer, "layer");
        // Throws IllegalArgumentException when the layer's range is inverted or leaves the world
        // boundary.
        return new LayerKey(layer.minY(), layer.maxY());
    }

    public int minCubeY() {
        // Use floor rather than truncation so negative boundaries remain deterministic.
        return minY >> 4;
    }

    /**
     * The arithmetic shift floors, so maxY -1 gives cube -1, 15 gives cube 0 and 16 gives cube 1.
     */
    public int maxCubeY() {
        return maxY >> 4;
    }

    public boolean containsBlockY(int blockY) {
        return blockY >= minY && blockY <= maxY;
    }

    public boolean intersects(CubePos cube) {
        Objects.requireNonNull(cube, "cube");
        // Compares with inclusive ends, so a layer 0..15 touches a cube whose minBlockY is 15 but
        // not one whose minBlockY is 16.
        return minY <= cube.maxBlockY() && maxY >= cube.minBlockY();
    }

    public boolean contains(CubicStructureBounds bounds) {
        // True only when the bounds lie entirely within this layer's vertical extent.
        Objects.requireNonNull(bounds, "bounds");
        return bounds.minY() >= minY && bounds.maxY() <= maxY;
    }

    @Override
    public int compareTo(LayerKey other) {
        // Ties on minY fall back to maxY, so 0..31 sorts before 0..63, which sorts before 16..31.
        int minimumComparison = Integer.compare(minY, other.minY);
        return minimumComparison != 0 ? minimumComparison : Integer.compare(maxY, other.maxY);
    }

    @Override
    public String toString() {
        return "LayerKey[" + minY + ".." + maxY + "]";
    }
}
