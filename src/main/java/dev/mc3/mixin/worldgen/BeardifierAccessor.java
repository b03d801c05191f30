/*
 * Gives read access to three private Beardifier fields, so that code outside the class can inspect
 * its structure terrain data.
 */
package dev.mc3.mixin.worldgen;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the beardifier's pieces, junctions and affected box. */
@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    @Accessor("pieces")
    List<Beardifier.Rigid> mc3$getPieces();

    @Accessor("junctions")
    List<JigsawJunction> mc3$getJunctions();

    /**
     * Callers must handle null here.
     */
    @Accessor("affectedBox")
    @Nullable BoundingBox mc3$getAffectedBox();
}
