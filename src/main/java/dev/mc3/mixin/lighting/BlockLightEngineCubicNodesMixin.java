/*
 * Sends the block light engine's node conversions to CubicLightNodes, passing the flag from
 * mc3$cubicLightNodes, which CubicLightNodeAccess supplies and this class only reads. Each
 * redirect forwards the original arguments and returns the result unchanged, so the engine's logic
 * stays as it is and only how a node's long is split apart changes.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.BlockLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Decodes the block light engine's nodes through {@link CubicLightNodes}, so a cubic engine reads
 * back the positions {@link LightEngineCubicNodesMixin} packed the cubic way.
 */
@Mixin(BlockLightEngine.class)
public abstract class BlockLightEngineCubicNodesMixin implements CubicLightNodeAccess {

    /**
     * The section key derived here has to match the key the section storage derives through its
     * own redirect, or the engine and its storage would disagree about which section a node
     * belongs to.
     */
    @Redirect(method = { "checkNode(J)V", "propagateIncrease(JJI)V", "propagateDecrease(JJ)V",
            "getEmission(JLnet/minecraft/world/level/block/state/BlockState;)I" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;blockToSection(J)J"))
    private long mc3$nodeSection(long node) {
        return CubicLightNodes.blockToSection(mc3$cubicLightNodes(), node);
    }

    /**
     * A neighbour node, for example one step UP, keeps the packing of the node it came from, so
     * the next step can decode it again.
     */
    @Redirect(method = { "propagateIncrease(JJI)V", "propagateDecrease(JJ)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;offset(JLnet/minecraft/core/Direction;)J"))
    private long mc3$offsetNode(long node, Direction direction) {
        return CubicLightNodes.offset(mc3$cubicLightNodes(), node, direction);
    }

    /**
     * CubicLightNodes.set returns the position it filled, so the engine goes on using the mutable
     * position it passed in.
     */
    @Redirect(method = { "checkNode(J)V", "propagateIncrease(JJI)V", "propagateDecrease(JJ)V" },
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/core/BlockPos$MutableBlockPos;set(J)Lnet/minecraft/core/BlockPos$MutableBlockPos;"))
    private BlockPos.MutableBlockPos mc3$setToNode(BlockPos.MutableBlockPos pos, long node) {
        return CubicLightNodes.set(mc3$cubicLightNodes(), pos, node);
    }
}
