/*
 * Makes TaskCollectingTree pack pending section positions against the visitor's own Y origin, and
 * pass that same origin to each DeferredTaskList built from them. DeferredTaskListMixin then
 * unpacks with the value that was used to pack. If the two origins differed, dequeued positions
 * would come back shifted in Y.
 */
package dev.mc3.compat.sodium.mixin;

import dev.mc3.compat.sodium.DeferredTaskListAccess;

import it.unimi.dsi.fastutil.longs.LongCollection;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.DeferredTaskList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.TaskCollectingTree;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Two patches that carry the visitor's Y origin: packing pending sections
 * against it instead of the fixed {@code -128}, and handing it to each
 * {@link DeferredTaskList} created from the pending sections.
 */
@Mixin(TaskCollectingTree.class)
public abstract class TaskCollectingTreeMixin {
    @ModifyConstant(method = "addPendingSection", constant = @Constant(intValue = -128))
    private int mc3$packCameraRelativeY(final int constant) {
        // The cast relies on this tree being an AbstractSectionVisitor, whose baseOffsetY field
        // the accessor mixin exposes.
        return ((AbstractSectionVisitorAccessor) this).mc3$getBaseOffsetY();
    }

    @Redirect(method = "getPendingTaskLists", at = @At(value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/lists/DeferredTaskList;createHeapCopyOf(Lit/unimi/dsi/fastutil/longs/LongCollection;II)Lnet/caffeinemc/mods/sodium/client/render/chunk/lists/DeferredTaskList;"))
    private DeferredTaskList mc3$handoffBaseOffsetY(final LongCollection pending,
                                                    final int baseOffsetX,
                                                    final int baseOffsetZ) {
        // Builds the list with the original X and Z offsets, then sets the Y origin before the
        // list is returned, so it is never handed out still carrying the -128 default.
        final DeferredTaskList list = DeferredTaskList.createHeapCopyOf(pending, baseOffsetX, baseOffsetZ);
        ((DeferredTaskListAccess) (Object) list).mc3$setBaseOffsetY(
                ((AbstractSectionVisitorAccessor) this).mc3$getBaseOffsetY());
        return list;
    }
}
