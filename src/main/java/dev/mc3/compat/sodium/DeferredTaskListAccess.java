package dev.mc3.compat.sodium;

/**
 * Exposes the Y origin carried by Sodium's {@code DeferredTaskList}, used in place of Sodium's fixed
 * {@code -128} offset when unpacking camera-relative section Y. {@code TaskCollectingTreeMixin} hands the
 * collecting tree's Y origin over to each list it creates.
 */
public interface DeferredTaskListAccess {
    /** Returns the list's Y origin; {@code -128} unless set. */
    int mc3$getBaseOffsetY();

    void mc3$setBaseOffsetY(int baseOffsetY);
}
