/*
 * Intercepts block-state lookups made while collision shapes are iterated, so that on a cubic
 * client level, positions in sections without a section mirror can be answered from
 * ClientCubeCache's stored block states. The level is resolved once per BlockCollisions instance.
 * The mirrored flag is cached for the most recent section, so consecutive lookups inside one
 * section query the cache only once.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(BlockCollisions.class)
public abstract class BlockCollisionsSparseCubeMixin {
    @Shadow @Final private CollisionGetter collisionGetter;
    /**
     * Integer.MIN_VALUE marks that no section is cached yet; a section coordinate is a block
     * coordinate shifted right by four, so it can never equal this value and the first lookup
     * always recomputes.
     */
    @Unique private int mc3$cachedSectionX = Integer.MIN_VALUE;
    @Unique private int mc3$cachedSectionY = Integer.MIN_VALUE;
    @Unique private int mc3$cachedSectionZ = Integer.MIN_VALUE;
    @Unique private boolean mc3$cachedSectionMirrored;
    /**
     * Set on the first call so the level check runs only once per instance, even when it finds no
     * cubic level and leaves the cached level null.
     */
    @Unique private boolean mc3$checkedCubicLevel;
    @Unique private @Nullable ClientLevel mc3$cubicLevel;

    @Redirect(method = "computeNext", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/BlockGetter;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState mc3$readSparseCollision(BlockGetter chunk, BlockPos pos) {
        ClientLevel level = mc3$cubicLevel();
        if (level == null) {
            // A non-cubic or non-client getter keeps the plain chunk lookup.
            return chunk.getBlockState(pos);
        }
        // Example: block x = -1 lies in section -1, and x = 16 lies in section 1.
        int sectionX = SectionPos.blockToSectionCoord(pos.getX());
        int sectionY = SectionPos.blockToSectionCoord(pos.getY());
        int sectionZ = SectionPos.blockToSectionCoord(pos.getZ());
        if (sectionX != mc3$cachedSectionX || sectionY != mc3$cachedSectionY || sectionZ != mc3$cachedSectionZ) {
            mc3$cachedSectionX = sectionX;
            mc3$cachedSectionY = sectionY;
            mc3$cachedSectionZ = sectionZ;
            mc3$cachedSectionMirrored = ClientCubeCache.hasSectionMirror(level, sectionX, sectionY, sectionZ);
        }
        // Only unmirrored sections consult stored states, and a null stored state still falls back
        // to the chunk's own getter.
        if (!mc3$cachedSectionMirrored) {
            BlockState stored = ClientCubeCache.storedBlockState(level, pos);
            if (stored != null) return stored;
        }
        return chunk.getBlockState(pos);
    }

    @Unique
    private @Nullable ClientLevel mc3$cubicLevel() {
        if (!mc3$checkedCubicLevel) {
            mc3$checkedCubicLevel = true;
            if (collisionGetter instanceof ClientLevel level && CubicClientState.isCubic(level)) {
                mc3$cubicLevel = level;
            }
        }
        return mc3$cubicLevel;
    }
}
