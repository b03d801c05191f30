package dev.mc3.worldgen.structure;

import java.util.Objects;

/**
 * An indexed structure start: its key, its block bounds and the start itself.
 */
public record CubicStructureStart<T>(CubicStructureKey key, CubicStructureBounds bounds, T payload) {

    public CubicStructureStart {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(payload, "payload");
    }
}
