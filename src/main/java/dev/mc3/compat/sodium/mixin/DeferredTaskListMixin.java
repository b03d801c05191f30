/*
 * Gives each Sodium DeferredTaskList its own Y origin, kept in a unique field and reached through
 * DeferredTaskListAccess. dequeueNextSectionPos uses that origin where it would otherwise use its
 * literal.
 */
package dev.mc3.compat.sodium.mixin;

import dev.mc3.compat.sodium.DeferredTaskListAccess;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.DeferredTaskList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces Sodium's fixed {@code -128} Y offset used when unpacking queued
 * section positions with a per-list Y origin.
 */
@Mixin(DeferredTaskList.class)
public abstract class DeferredTaskListMixin implements DeferredTaskListAccess {
    @Unique
    private int mc3$baseOffsetY = -128;

    @Override
    public int mc3$getBaseOffsetY() {
        return this.mc3$baseOffsetY;
    }

    @Override
    public void mc3$setBaseOffsetY(final int baseOffsetY) {
        this.mc3$baseOffsetY = baseOffsetY;
    }

    @ModifyConstant(method = "dequeueNextSectionPos", constant = @Constant(intValue = -128))
    private int mc3$unpackCameraRelativeY(final int constant) {
        return this.mc3$baseOffsetY;
    }
}
