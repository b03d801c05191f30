/*
 * Sends the sky light engine's packing and decoding of node positions to CubicLightNodes, passing
 * the flag from mc3$cubicLightNodes. The asLong redirect covers nodes the engine builds from x, y
 * and z ints. The coordinate, section, offset and MutableBlockPos.set redirects cover reads of
 * nodes in the listed methods. A node packed by one redirect is later decoded by another, so both
 * must use the same form, which the shared flag ensures.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.SkyLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Packs the sky light engine's column source nodes and decodes all its nodes through
 * {@link CubicLightNodes}, in the form {@link LightEngineCubicNodesMixin} chose for the engine.
 */
@Mixin(SkyLightEngine.class)
public abstract class SkyLightEngineCubicNodesMixin implements CubicLightNodeAccess {

    /**
     * Source nodes are built from plain ints; packing them here keeps them readable by the
     * decoding redirects below. For example, a source at (5, 100, 7) is packed in cubic form when
     * the flag is set.
     */
    @Redirect(method = { "removeSourcesBelow(IIII)V", "addSourcesAbove(IIII)V",
            "propagateFromEmptySections(JLnet/minecraft/core/Direction;IZI)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;asLong(III)J"))
    private long mc3$packSourceNode(int x, int y, int z) {
        return CubicLightNodes.asLong(mc3$cubicLightNodes(), x, y, z);
    }

    /**
     * Coordinates read from a node in these methods must use the same packing that asLong chose.
     */
    @Redirect(method = { "checkNode(J)V", "countEmptySectionsBelowIfAtBorder(J)I",
            "propagateFromEmptySections(JLnet/minecraft/core/Direction;IZI)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getX(J)I"))
    private int mc3$nodeX(long node) {
        return CubicLightNodes.getX(mc3$cubicLightNodes(), node);
    }

    /**
     * The same holds for y, which these methods read from nodes produced either by asLong or by
     * the offset redirect.
     */
    @Redirect(method = { "checkNode(J)V", "countEmptySectionsBelowIfAtBorder(J)I",
            "propagateFromEmptySections(JLnet/minecraft/core/Direction;IZI)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getY(J)I"))
    private int mc3$nodeY(long node) {
        return CubicLightNodes.getY(mc3$cubicLightNodes(), node);
    }

    @Redirect(method = { "checkNode(J)V", "countEmptySectionsBelowIfAtBorder(J)I",
            "propagateFromEmptySections(JLnet/minecraft/core/Direction;IZI)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getZ(J)I"))
    private int mc3$nodeZ(long node) {
        return CubicLightNodes.getZ(mc3$cubicLightNodes(), node);
    }

    /**
     * These section keys match the ones LayerLightSectionStorageCubicNodesMixin computes, so the
     * engine and its storage agree on where a node lies.
     */
    @Redirect(method = { "checkNode(J)V", "propagateIncrease(JJI)V", "propagateDecrease(JJ)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;blockToSection(J)J"))
    private long mc3$nodeSection(long node) {
        return CubicLightNodes.blockToSection(mc3$cubicLightNodes(), node);
    }

    /**
     * Neighbour nodes keep the packing of their origin, so propagation can decode them at the next
     * step.
     */
    @Redirect(method = { "propagateIncrease(JJI)V", "propagateDecrease(JJ)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;offset(JLnet/minecraft/core/Direction;)J"))
    private long mc3$offsetNode(long node, Direction direction) {
        return CubicLightNodes.offset(mc3$cubicLightNodes(), node, direction);
    }

    /**
     * Only propagateIncrease is redirected here, whereas the block engine also redirects checkNode
     * and propagateDecrease.
     */
    @Redirect(method = "propagateIncrease(JJI)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/core/BlockPos$MutableBlockPos;set(J)Lnet/minecraft/core/BlockPos$MutableBlockPos;"))
    private BlockPos.MutableBlockPos mc3$setToNode(BlockPos.MutableBlockPos pos, long node) {
        return CubicLightNodes.set(mc3$cubicLightNodes(), pos, node);
    }
}
