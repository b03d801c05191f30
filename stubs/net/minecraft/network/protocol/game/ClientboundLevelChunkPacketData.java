// Stand-in for Minecraft (ClientboundLevelChunkPacketData): a chunk's sections and block entities on the wire.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jspecify.annotations.Nullable;

public class ClientboundLevelChunkPacketData {
	/** Receives each block entity of a chunk packet. */
	@FunctionalInterface
	public interface BlockEntityTagOutput {
		void accept(BlockPos pos, BlockEntityType<?> type, @Nullable CompoundTag tag);
	}
}
