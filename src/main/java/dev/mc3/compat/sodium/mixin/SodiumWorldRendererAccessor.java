/*
 * Accessor mixin for SodiumWorldRenderer's private renderSectionManager field, through which
 * SodiumCompat adds, removes and rebuilds sections.
 */
package dev.mc3.compat.sodium.mixin;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SodiumWorldRenderer.class)
public interface SodiumWorldRendererAccessor {
    @Accessor("renderSectionManager")
    RenderSectionManager mc3$getRenderSectionManager();
}
