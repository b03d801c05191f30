/*
 * Makes the light engine aware of cubic levels. On construction it records whether the level
 * behind its chunk source is cubic. It exposes that flag, the chunk source and the section storage
 * through two accessor interfaces. In checkBlock and getLightValue it sends position packing
 * through CubicLightNodes. The flag is fixed once the constructor returns, so the redirects read
 * it without checking the level again.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.api.Cubic;
import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;
import dev.mc3.lighting.LightEngineFieldAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightEngine.class)
public abstract class LightEngineCubicNodesMixin implements CubicLightNodeAccess,
        LightEngineFieldAccess {

    @Shadow @Final protected LightChunkGetter chunkSource;
    @Shadow @Final protected LayerLightSectionStorage<?> storage;

    /**
     * False when the chunk source's level is not a Level or is not cubic.
     */
    @Unique private boolean mc3$cubicLightNodes;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void mc3$detectCubicLightNodes(CallbackInfo ci) {
        // Runs at RETURN because chunkSource is only assigned inside the constructor.
        this.mc3$cubicLightNodes = chunkSource.getLevel() instanceof Level level && Cubic.isCubic(level);
    }

    @Override
    public boolean mc3$cubicLightNodes() {
        return mc3$cubicLightNodes;
    }

    @Override
    public LightChunkGetter mc3$chunkSource() {
        return chunkSource;
    }

    @Override
    public LayerLightSectionStorage<?> mc3$lightStorage() {
        return storage;
    }

    /**
     * Replaces every BlockPos.asLong call in these two methods and passes the cubic flag, so
     * CubicLightNodes chooses how each node key is packed.
     */
    @Redirect(method = { "checkBlock", "getLightValue" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;asLong()J"))
    private long mc3$packEntryNode(BlockPos pos) {
        return CubicLightNodes.asLong(mc3$cubicLightNodes, pos);
    }
}
