package dev.mc3.mixin.lighting;

import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;

import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Decodes the node of a sky light read through {@link CubicLightNodes}, in the form
 * {@link LayerLightSectionStorageCubicNodesMixin} chose for the storage; a node under a missing
 * section is flattened to its section's bottom the same way before the read moves up.
 */
@Mixin(SkyLightSectionStorage.class)
public abstract class SkyLightSectionStorageCubicNodesMixin implements CubicLightNodeAccess {

    @Redirect(method = "getLightValue(JZ)I",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;blockToSection(J)J"))
    private long mc3$nodeSection(long node) {
        return CubicLightNodes.blockToSection(mc3$cubicLightNodes(), node);
    }

    @Redirect(method = "getLightValue(JZ)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getFlatIndex(J)J"))
    private long mc3$flattenNode(long node) {
        return CubicLightNodes.getFlatIndex(mc3$cubicLightNodes(), node);
    }

    @Redirect(method = "getLightValue(JZ)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getX(J)I"))
    private int mc3$nodeX(long node) {
        return CubicLightNodes.getX(mc3$cubicLightNodes(), node);
    }

    @Redirect(method = "getLightValue(JZ)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getY(J)I"))
    private int mc3$nodeY(long node) {
        return CubicLightNodes.getY(mc3$cubicLightNodes(), node);
    }

    @Redirect(method = "getLightValue(JZ)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getZ(J)I"))
    private int mc3$nodeZ(long node) {
        return CubicLightNodes.getZ(mc3$cubicLightNodes(), node);
    }
}
