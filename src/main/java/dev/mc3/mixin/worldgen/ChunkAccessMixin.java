package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayerCarverContext;

import java.util.function.Supplier;

import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkAccess.class)
public abstract class ChunkAccessMixin {
    /**
     * While a layer carver context is active, carvers use the supplied biome
     * generation settings directly instead of the chunk's cached ones.
     */
    @Inject(method = "carverBiome", at = @At("HEAD"), cancellable = true)
    private void mc3$useLayerCarverBiome(
        final Supplier<BiomeGenerationSettings> source,
        final CallbackInfoReturnable<BiomeGenerationSettings> info
    ) {
        if (LayerCarverContext.active()) {
            info.setReturnValue(source.get());
        }
    }
}
