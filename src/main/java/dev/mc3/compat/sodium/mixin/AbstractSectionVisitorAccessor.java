/*
 * Exposes the private baseOffsetY field of Sodium's section visitor, which TaskCollectingTreeMixin
 * reads as its Y origin.
 */
package dev.mc3.compat.sodium.mixin;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.AbstractSectionVisitor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractSectionVisitor.class)
public interface AbstractSectionVisitorAccessor {
    @Accessor("baseOffsetY")
    int mc3$getBaseOffsetY();
}
