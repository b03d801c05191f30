/*
 * Routes block collision reads in cubic server levels to the ServerLevel itself instead of
 * per-column chunk lookups. Whether the collision getter is such a level is decided once per
 * BlockCollisions instance.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(BlockCollisions.class)
public abstract class ServerBlockCollisionsSparseCubeMixin {
    @Shadow
    @Final
    private CollisionGetter collisionGetter;

    /**
     * Set on first use, so the instanceof and Cubic.isCubic checks run at most once per iterator.
     */
    @Unique
    private boolean mc3$checkedCubicServerLevel;

    /**
     * Stays null when the getter is not a cubic ServerLevel, which sends lookups back to the
     * vanilla getChunk.
     */
    @Unique
    private @Nullable ServerLevel mc3$cubicServerLevel;

    /**
     * Shadow stub: Mixin binds calls to the target class's own getChunk, so this body never runs.
     */
    @Shadow
    private @Nullable BlockGetter getChunk(int x, int z) {
        throw new AssertionError();
    }

    /**
     * In cubic server levels, collision blocks are read through the level itself instead of the
     * per-column chunk lookup.
     */
    @Redirect(
            method = "computeNext",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/BlockCollisions;getChunk(II)Lnet/minecraft/world/level/BlockGetter;")
    )
    private @Nullable BlockGetter mc3$readResidentServerCollision(BlockCollisions<?> collisions, int x, int z) {
        ServerLevel level = mc3$cubicServerLevel();
        return level == null ? this.getChunk(x, z) : level;
    }

    @Unique
    private @Nullable ServerLevel mc3$cubicServerLevel() {
        if (!this.mc3$checkedCubicServerLevel) {
            this.mc3$checkedCubicServerLevel = true;
            if (this.collisionGetter instanceof ServerLevel level && Cubic.isCubic(level)) {
                this.mc3$cubicServerLevel = level;
            }
        }
        return this.mc3$cubicServerLevel;
    }
}
