/*
 * Keeps the client's rotating section storage usable in cubic worlds by giving it a Y window that
 * slides with the camera instead of spanning a fixed height. The constructor hook records whether
 * the level is cubic and snapshots the stored values into a flat array. The recenter hook then
 * reassigns section nodes in that array only for sections entering the window. Lookups translate
 * logical Y through the rotation offset the recenter hook maintains, so minY, maxY, the offset and
 * the center are written together after node assignment. Outside cubic levels both hooks fall
 * through to vanilla behaviour.
 */
package dev.mc3.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.mc3.client.CubicClientState;
import dev.mc3.profile.Mc3Profiling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RotatingSectionStorage.class)
public abstract class RotatingSectionStorageMixin implements Iterable<RotatingSectionStorage.Value> {

    @Shadow @Final private int radius;
    /**
     * Mutable lets the recenter hook reassign these final bounds each time the window slides
     * vertically.
     */
    @Mutable @Shadow @Final private int minY;
    @Mutable @Shadow @Final private int maxY;
    @Shadow @Final private int sectionGridSizeY;
    @Shadow @Final private int sectionGridSizeXZ;
    @Shadow private SectionPos centerSectionPos;

    /**
     * Decided once at construction from the current level; a storage built while the level is not
     * cubic keeps vanilla behaviour for its whole life.
     */
    @Unique private boolean mc3$cubicWindow;
    /**
     * Half the Y grid height rounded down: a height of 9 gives 4, so a center at y 10 spans rows 6
     * to 14.
     */
    @Unique private int mc3$yRadius;
    // Rotation of the Y ring buffer: logical row r sits at physical row (r + offset) mod grid height
    @Unique private int mc3$yOffset;
    /**
     * Flat copy of the storage's values, addressed by mc3$setNode with X varying fastest, then Y,
     * then Z.
     */
    @Unique private RotatingSectionStorage.Value[] mc3$values;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void mc3$detectCubicWindow(
            final int radius,
            final int minY,
            final int maxY,
            final RotatingSectionStorage.ValueCreator<?> valueCreator,
            final CallbackInfo ci
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        // The null check covers construction before the client singleton exists.
        this.mc3$cubicWindow = minecraft != null && CubicClientState.isCubic(minecraft.level);
        this.mc3$yRadius = (this.sectionGridSizeY - 1) / 2;
        this.mc3$yOffset = 0;
        this.mc3$values = new RotatingSectionStorage.Value[this.sectionGridSizeXZ * this.sectionGridSizeXZ * this.sectionGridSizeY];
        // The snapshot is filled in the storage's own iteration order, so mc3$setNode's index
        // layout is correct only if that order is X fastest, then Y, then Z.
        final int[] index = {0};
        this.forEach(value -> this.mc3$values[index[0]++] = value);
    }

    @WrapMethod(method = "getValue(III)Lnet/minecraft/client/RotatingSectionStorage$Value;")
    private RotatingSectionStorage.Value mc3$rotateYLookup(
            final int sectionX,
            final int sectionY,
            final int sectionZ,
            final Operation<RotatingSectionStorage.Value> original
    ) {
        if (!this.mc3$cubicWindow) {
            return original.call(sectionX, sectionY, sectionZ);
        }
        // Sections above or below the current window have no slot, so callers get null rather than
        // a section from some other row.
        if (sectionY < this.minY || sectionY > this.maxY) {
            return null;
        }

        // Map the logical Y onto the rotated physical row before the vanilla lookup
        final int physicalRow = Math.floorMod(sectionY - this.minY + this.mc3$yOffset, this.sectionGridSizeY);
        // Passing minY plus the physical row hands the original lookup a Y whose distance from
        // minY equals the rotated row.
        return original.call(sectionX, this.minY + physicalRow, sectionZ);
    }

    @Inject(method = "repositionCenter", at = @At("HEAD"), cancellable = true)
    private void mc3$repositionCubicWindow(final SectionPos newCenterSectionPos, final CallbackInfoReturnable<Boolean> cir) {
        if (!this.mc3$cubicWindow) {
            return;
        }
        // An unchanged center reports false, and setting the return value also skips the vanilla
        // body.
        if (newCenterSectionPos.equals(this.centerSectionPos)) {
            cir.setReturnValue(false);
            return;
        }

        final long started = Mc3Profiling.begin();
        final int newMinX = newCenterSectionPos.x() - this.radius;
        final int newMaxX = newCenterSectionPos.x() + this.radius;
        final int newMinZ = newCenterSectionPos.z() - this.radius;
        final int newMaxZ = newCenterSectionPos.z() + this.radius;
        final int newMinY = newCenterSectionPos.y() - this.mc3$yRadius;
        // The window height equals the grid height, so each physical row holds exactly one logical
        // Y.
        final int newMaxY = newMinY + this.sectionGridSizeY - 1;

        final int oldMinY = this.minY;
        final int oldMaxY = this.maxY;
        final int oldYOffset = this.mc3$yOffset;
        // Shifting the offset by the change in minY keeps surviving rows in place: with height 5,
        // offset 0 and minY rising from 0 to 1, the offset becomes 1 and the new top y 5 maps to
        // floorMod(5 - 1 + 1, 5) = 0, the row that held the departed y 0.
        final int newYOffset = Math.floorMod(oldYOffset + newMinY - oldMinY, this.sectionGridSizeY);
        int remapped = 0;

        // A center X of Integer.MIN_VALUE marks a storage that has never been centered, so every
        // slot is assigned.
        final boolean initialized = this.centerSectionPos.x() != Integer.MIN_VALUE;
        if (!initialized) {
            for (int x = newMinX; x <= newMaxX; x++) {
                for (int z = newMinZ; z <= newMaxZ; z++) {
                    for (int y = newMinY; y <= newMaxY; y++) {
                        remapped += this.mc3$setNode(x, y, z, newMinY, newYOffset);
                    }
                }
            }
        } else {
            final int oldMinX = this.centerSectionPos.x() - this.radius;
            final int oldMaxX = this.centerSectionPos.x() + this.radius;
            final int oldMinZ = this.centerSectionPos.z() - this.radius;
            final int oldMaxZ = this.centerSectionPos.z() + this.radius;
            final int overlapMinX = Math.max(newMinX, oldMinX);
            final int overlapMaxX = Math.min(newMaxX, oldMaxX);
            final int overlapMinZ = Math.max(newMinZ, oldMinZ);
            final int overlapMaxZ = Math.min(newMaxZ, oldMaxZ);

            // Only sections that were outside the old window need new nodes
            for (int x = newMinX; x <= newMaxX; x++) {
                if (x < oldMinX || x > oldMaxX) {
                    for (int z = newMinZ; z <= newMaxZ; z++) {
                        for (int y = newMinY; y <= newMaxY; y++) {
                            remapped += this.mc3$setNode(x, y, z, newMinY, newYOffset);
                        }
                    }
                }
            }

            // Second slab: columns whose X was already covered but whose Z is new.
            for (int x = overlapMinX; x <= overlapMaxX; x++) {
                for (int z = newMinZ; z <= newMaxZ; z++) {
                    if (z < oldMinZ || z > oldMaxZ) {
                        for (int y = newMinY; y <= newMaxY; y++) {
                            remapped += this.mc3$setNode(x, y, z, newMinY, newYOffset);
                        }
                    }
                }
            }

            // Third slab: columns in both windows, where only rows outside the old Y range change;
            // the three slabs are disjoint, so no slot is assigned twice.
            for (int x = overlapMinX; x <= overlapMaxX; x++) {
                for (int z = overlapMinZ; z <= overlapMaxZ; z++) {
                    for (int y = newMinY; y <= newMaxY; y++) {
                        if (y < oldMinY || y > oldMaxY) {
                            remapped += this.mc3$setNode(x, y, z, newMinY, newYOffset);
                        }
                    }
                }
            }
        }

        // The fields are written only after all nodes are assigned; mc3$setNode takes the new minY
        // and offset as arguments rather than reading them.
        this.minY = newMinY;
        this.maxY = newMaxY;
        this.mc3$yOffset = newYOffset;
        this.centerSectionPos = newCenterSectionPos;

        Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_RENDER_RECENTER, started, remapped, newCenterSectionPos);
        // With the return value set, vanilla repositionCenter never runs in cubic levels.
        cir.setReturnValue(true);
    }

    /** Assigns the section node for (x, y, z); returns 1 if it changed, 0 otherwise. */
    @Unique
    private int mc3$setNode(final int x, final int y, final int z, final int windowMinY, final int yOffset) {
        final int gridX = Math.floorMod(x, this.sectionGridSizeXZ);
        // The same rotation as the lookup, using the window bounds passed in rather than the
        // fields.
        final int gridY = Math.floorMod(y - windowMinY + yOffset, this.sectionGridSizeY);
        final int gridZ = Math.floorMod(z, this.sectionGridSizeXZ);
        final int index = (gridZ * this.sectionGridSizeY + gridY) * this.sectionGridSizeXZ + gridX;
        final RotatingSectionStorage.Value value = this.mc3$values[index];
        final long newNode = SectionPos.asLong(x, y, z);
        // Equal nodes are left alone so the remapped count reflects only real changes.
        if (value.getSectionNode() == newNode) {
            return 0;
        }
        value.setSectionNode(newNode);
        return 1;
    }
}
