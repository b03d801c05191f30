package dev.mc3.worldgen.structure;

import dev.mc3.api.cube.CubePos;

import java.util.Comparator;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Identity of one structure start: the structure, the layer it was generated in and the cube of its origin.
 * Ordered by structure id, then layer, then origin cube, so iteration over keyed starts is deterministic.
 */
public record CubicStructureKey(Identifier structure, LayerKey layer, CubePos originCube)
        implements Comparable<CubicStructureKey> {

    private static final Comparator<CubicStructureKey> ORDER = Comparator
            .comparing((CubicStructureKey key) -> key.structure.toString())
            .thenComparing(CubicStructureKey::layer)
            .thenComparing(CubicStructureKey::originCube);

    public CubicStructureKey {
        Objects.requireNonNull(structure, "structure");
        Objects.requireNonNull(layer, "layer");
        Objects.requireNonNull(originCube, "originCube");
    }

    @Override
    public int compareTo(CubicStructureKey other) {
        return ORDER.compare(this, other);
    }
}
