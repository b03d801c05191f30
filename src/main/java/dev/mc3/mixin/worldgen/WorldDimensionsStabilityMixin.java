/*
 * Post-processes the lifecycle that vanilla computes for a dimension's stability. After vanilla
 * returns, the result goes to Mc3WorldgenStability.promoteLayeredOverworld together with the
 * dimension key and stem, and the callback's value is changed only when that helper returns a
 * different object.
 */
package dev.mc3.mixin.worldgen;

import com.mojang.serialization.Lifecycle;

import dev.mc3.worldgen.Mc3WorldgenStability;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldDimensions.class)
public abstract class WorldDimensionsStabilityMixin {
    /**
     * The handler is static because checkStability is static. Injecting at RETURN means the
     * vanilla verdict is already available through getReturnValue.
     */
    @Inject(method = "checkStability", at = @At("RETURN"), cancellable = true)
    private static void mc3$markLayeredOverworldStable(
        final ResourceKey<LevelStem> key,
        final LevelStem dimension,
        final CallbackInfoReturnable<Lifecycle> callback
    ) {
        final var original = callback.getReturnValue();
        final var promoted = Mc3WorldgenStability.promoteLayeredOverworld(key, dimension, original);
        // Reference comparison. When the helper hands back the same lifecycle instance, the
        // vanilla return value is left untouched.
        if (promoted != original) callback.setReturnValue(promoted);
    }
}
