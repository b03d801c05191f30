/*
 * Restricts structure-start lookups to one column and a fixed range of cube Y values, so
 * generation only sees starts that the provider reports inside that window. Both lookup overloads
 * first return an empty list for any other column, then share one filter step that runs the
 * caller's test on each entry's payload.
 */
package dev.mc3.worldgen;

import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * A {@code StructureManager} that answers start queries only for its target column, returning fresh copies of the
 * provider's starts intersecting the cube window.
 */
public final class CubeStructureManager extends StructureManager {

    private final CubicStructureStartProvider provider;
    private final ChunkPos targetColumn;
    private final int windowMinCubeY;
    private final int windowMaxCubeY;

    public CubeStructureManager(
            LevelAccessor level,
            WorldOptions worldOptions,
            @Nullable StructureCheck structureCheck,
            CubicStructureStartProvider provider,
            ChunkPos targetColumn,
            int windowMinCubeY,
            int windowMaxCubeY) {
        super(level, worldOptions, structureCheck);
        this.provider = Objects.requireNonNull(provider, "provider");
        this.targetColumn = Objects.requireNonNull(targetColumn, "targetColumn");
        this.windowMinCubeY = windowMinCubeY;
        this.windowMaxCubeY = windowMaxCubeY;
    }

    @Override
    public List<StructureStart> startsForStructure(SectionPos sourcePos, Structure structure) {
        // The section's Y is ignored, so any section in the target column matches, and the height
        // limit comes from the window instead.
        if (sourcePos.x() != this.targetColumn.x() || sourcePos.z() != this.targetColumn.z()) {
            return List.of();
        }
        // Matches by reference, so a distinct but equal Structure instance finds nothing.
        return this.matching(start -> start.getStructure() == structure);
    }

    public List<StructureStart> startsForStructure(ChunkPos sourcePos, Predicate<Structure> callback) {
        // Compares both coordinates at once; a target of (3, -2) accepts only a source at x 3, z
        // -2.
        if (!sourcePos.equals(this.targetColumn)) {
            return List.of();
        }
        return this.matching(start -> callback.test(start.getStructure()));
    }

    private List<StructureStart> matching(Predicate<StructureStart> predicate) {
        // Queries the provider again on every call with no caching, tests each entry's payload,
        // and passes only the entries that match through freshCopy.
        return this.provider.startsIntersecting(
                this.targetColumn,
                this.windowMinCubeY,
                this.windowMaxCubeY).stream()
                .filter(start -> predicate.test(start.payload()))
                .map(this.provider::freshCopy)
                .toList();
    }
}
