/*
 * Gives other code access to a chunk's pending block-entity tags, keyed by position. The
 * Mixin-generated getter returns the field's own map, so changes made through it affect the chunk.
 */
package dev.mc3.mixin.server;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the vanilla pending block-entity tags of a chunk.
 */
@Mixin(ChunkAccess.class)
public interface ChunkAccessPendingBlockEntityAccessor {
    @Accessor("pendingBlockEntities")
    Map<BlockPos, CompoundTag> mc3$pendingBlockEntities();
}
