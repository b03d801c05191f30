/*
 * Adds an int field to every noise router, read and written through LayerNoiseShiftAccess.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayerNoiseShiftAccess;

import net.minecraft.world.level.levelgen.NoiseRouter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores the layer noise shift on each noise router instance. */
@Mixin(NoiseRouter.class)
public abstract class NoiseRouterLayerShiftMixin implements LayerNoiseShiftAccess {
    /**
     * Zero until mc3$setLayerNoiseShift is called; no range is checked.
     */
    @Unique private int mc3$layerNoiseShift;

    @Override
    public int mc3$getLayerNoiseShift() {
        return mc3$layerNoiseShift;
    }

    @Override
    public void mc3$setLayerNoiseShift(int shift) {
        mc3$layerNoiseShift = shift;
    }
}
