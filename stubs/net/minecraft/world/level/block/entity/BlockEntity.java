// Stand-in for Minecraft (BlockEntity): the extra data of a block at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.CrashReportCategory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

/** A block entity at a fixed position; the stand-in's block entities carry no data of their own. */
public abstract class BlockEntity {
	private final BlockEntityType<?> type;
	private final BlockPos worldPosition;
	private BlockState blockState;
	private @Nullable Level level;
	private boolean remove;

	protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.type = type;
		this.worldPosition = pos.immutable();
		this.blockState = state;
	}

	/** Loads a saved block entity; the stand-in registers no block entity types, so none loads. */
	public static @Nullable BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
		return null;
	}

	public BlockPos getBlockPos() {
		return this.worldPosition;
	}

	public BlockEntityType<?> getType() {
		return this.type;
	}

	public Holder<BlockEntityType<?>> typeHolder() {
		return Holder.direct(this.type);
	}

	public BlockState getBlockState() {
		return this.blockState;
	}

	public void setBlockState(BlockState blockState) {
		this.blockState = blockState;
	}

	public boolean isValidBlockState(BlockState blockState) {
		return this.type.isValid(blockState);
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public boolean hasLevel() {
		return this.level != null;
	}

	public boolean isRemoved() {
		return this.remove;
	}

	public void setRemoved() {
		this.remove = true;
	}

	public void clearRemoved() {
		this.remove = false;
	}

	/** Reads the saved values; none for the stand-in's block entities. */
	public final void loadWithComponents(ValueInput input) {
	}

	public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
		return new CompoundTag();
	}

	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return new CompoundTag();
	}

	/** No stand-in block entity sends updates. */
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return null;
	}

	/** Side effects of removing the block (dropping contents): none here. */
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
	}

	public ProblemReporter.PathElement problemPath() {
		return () -> this.type + "@" + this.worldPosition;
	}

	public void fillCrashReportCategory(CrashReportCategory category) {
		category.setDetail("Name", this.type);
		category.setDetail("Position", this.worldPosition);
	}
}
