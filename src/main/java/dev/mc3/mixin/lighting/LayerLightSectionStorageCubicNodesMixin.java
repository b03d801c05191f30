/*
 * Works out once, when the storage is built, whether its chunk source belongs to a cubic level,
 * and uses that flag to redirect the node decoding in getStoredLevel and setStoredLevel to
 * CubicLightNodes. The flag is exposed through CubicLightNodeAccess, so mixins on subclasses of
 * this storage read the same value. It is set only at the end of the constructor, so any
 * redirected call made during construction would still see false.
 */
package dev.mc3.mixin.lighting;

import dev.mc3.api.Cubic;
import dev.mc3.lighting.CubicLightNodeAccess;
import dev.mc3.lighting.CubicLightNodes;

import it.unimi.dsi.fastutil.longs.LongConsumer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Decodes the nodes a light engine stores and reads through {@link CubicLightNodes}. The storage
 * shares its engine's chunk source, so it makes the same cubic test as {@link LightEngineCubicNodesMixin}.
 */
@Mixin(LayerLightSectionStorage.class)
public abstract class LayerLightSectionStorageCubicNodesMixin implements CubicLightNodeAccess {

    /**
     * The shadowed chunk source is the only input to the cubic test.
     */
    @Shadow @Final protected LightChunkGetter chunkSource;

    /**
     * Written once after construction and only read afterwards; false selects the non-cubic
     * decoding.
     */
    @Unique private boolean mc3$cubicLightNodes;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void mc3$detectCubicLightNodes(CallbackInfo ci) {
        // A chunk source whose getLevel is not a Level, null included, gives false, and so does a
        // non-cubic level.
        this.mc3$cubicLightNodes = chunkSource.getLevel() instanceof Level level && Cubic.isCubic(level);
    }

    @Override
    public boolean mc3$cubicLightNodes() {
        return mc3$cubicLightNodes;
    }

    /**
     * Reads and writes of stored light find their section with the same conversion the engines
     * use, so light an engine writes is found again here.
     */
    @Redirect(method = { "getStoredLevel(J)I", "setStoredLevel(JI)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;blockToSection(J)J"))
    private long mc3$nodeSection(long node) {
        return CubicLightNodes.blockToSection(mc3$cubicLightNodes, node);
    }

    /**
     * The coordinate redirects decode the node with the same packing as the section key above, so
     * the position inside the section is consistent with the section that was chosen.
     */
    @Redirect(method = { "getStoredLevel(J)I", "setStoredLevel(JI)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getX(J)I"))
    private int mc3$nodeX(long node) {
        return CubicLightNodes.getX(mc3$cubicLightNodes, node);
    }

    @Redirect(method = { "getStoredLevel(J)I", "setStoredLevel(JI)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getY(J)I"))
    private int mc3$nodeY(long node) {
        return CubicLightNodes.getY(mc3$cubicLightNodes, node);
    }

    @Redirect(method = { "getStoredLevel(J)I", "setStoredLevel(JI)V" },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;getZ(J)I"))
    private int mc3$nodeZ(long node) {
        return CubicLightNodes.getZ(mc3$cubicLightNodes, node);
    }

    /**
     * In setStoredLevel alone, the section keys handed to the consumer for the node and its
     * neighbours are computed in the form the flag selects.
     */
    @Redirect(method = "setStoredLevel(JI)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/core/SectionPos;aroundAndAtBlockPos(JLit/unimi/dsi/fastutil/longs/LongConsumer;)V"))
    private void mc3$sectionsAroundNode(long node, LongConsumer consumer) {
        CubicLightNodes.aroundAndAtBlockPos(mc3$cubicLightNodes, node, consumer);
    }
}
