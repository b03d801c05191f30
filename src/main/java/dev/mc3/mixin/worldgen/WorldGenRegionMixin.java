/*
 * Hooks the world generation region so that writes and queries made while a layer context is
 * active go to that context. Successful block writes are mirrored into the context's view, and
 * post-processing marks are stored there instead of on the chunk. Height, minimum Y, generation
 * height and sea level come from the structure placement context. In both write paths the
 * structure placement context takes precedence over the feature context. Height queries consult
 * only the structure placement context, so feature placement alone leaves them with vanilla
 * values.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayerFeatureContext;
import dev.mc3.worldgen.LayerStructurePlacementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin {
    /**
     * Mirrors each successful block write into the active layer context's view, structure placement first.
     */
    @Inject(method = "setBlock", at = @At("RETURN"))
    private void mc3$syncTranslatedLayerView(
        final BlockPos pos, final BlockState state, final int updateFlags, final int recursionLeft,
        final CallbackInfoReturnable<Boolean> success
    ) {
        // getReturnValueZ reads the primitive boolean result. A false result means the block was
        // not written, so the layer view must not record it either.
        if (!success.getReturnValueZ()) return;
        if (LayerStructurePlacementContext.active()) LayerStructurePlacementContext.syncWorldBlockState(pos, state);
        else if (LayerFeatureContext.active()) LayerFeatureContext.syncWorldBlockState(pos, state);
    }

    /**
     * Routes post-processing marks to the active layer context; without one, the position is marked on the
     * region's chunk.
     */
    @Redirect(
        method = "setBlock",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/WorldGenRegion;markPosForPostProcessing(Lnet/minecraft/core/BlockPos;)V"
        )
    )
    private void mc3$storeLayerPostProcessing(final WorldGenRegion region, final BlockPos pos) {
        // This call replaces the region's own mark. The else branch is what keeps vanilla
        // behaviour when neither context is active, because the redirected call no longer runs.
        if (LayerStructurePlacementContext.active()) LayerStructurePlacementContext.markPosForPostProcessing(pos);
        else if (LayerFeatureContext.active()) LayerFeatureContext.markPosForPostProcessing(pos);
        else region.getChunk(pos).markPosForPostProcessing(pos);
    }

    /**
     * During structure placement, heights and vertical bounds come from the layer placement context.
     */
    @Inject(method = "getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I", at = @At("HEAD"), cancellable = true)
    private void mc3$getLayerHeight(final Heightmap.Types type, final int x, final int z,
                                    final CallbackInfoReturnable<Integer> result) {
        // The x and z coordinates are passed through unchanged, so the context answers in the same
        // world coordinates the caller used.
        if (LayerStructurePlacementContext.active()) result.setReturnValue(LayerStructurePlacementContext.heightAt(type, x, z));
    }

    /**
     * These three getters follow the same pattern: a HEAD cancel whenever structure placement is
     * active. This keeps bounds checks made during placement consistent with the layer's vertical
     * range rather than the region's.
     */
    @Inject(method = "getMinY()I", at = @At("HEAD"), cancellable = true)
    private void mc3$getLayerMinY(final CallbackInfoReturnable<Integer> result) {
        if (LayerStructurePlacementContext.active()) result.setReturnValue(LayerStructurePlacementContext.minY());
    }

    @Inject(method = "getHeight()I", at = @At("HEAD"), cancellable = true)
    private void mc3$getLayerGenerationHeight(final CallbackInfoReturnable<Integer> result) {
        if (LayerStructurePlacementContext.active()) result.setReturnValue(LayerStructurePlacementContext.height());
    }

    @Inject(method = "getSeaLevel()I", at = @At("HEAD"), cancellable = true)
    private void mc3$getLayerSeaLevel(final CallbackInfoReturnable<Integer> result) {
        if (LayerStructurePlacementContext.active()) result.setReturnValue(LayerStructurePlacementContext.seaLevel());
    }
}
