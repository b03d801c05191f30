// Stand-in for Minecraft (block state): the one state of a stand-in block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class BlockState {
	private final Block owner;

	public BlockState(final Block owner) {
		this.owner = owner;
	}

	public Block getBlock() {
		return this.owner;
	}

	public boolean isAir() {
		return this.owner.properties.isAir;
	}

	public int getLightEmission() {
		return this.owner.properties.lightEmission;
	}

	public boolean canOcclude() {
		return this.owner.properties.canOcclude;
	}

	/** Opaque blocks stop light fully; others let it pass. */
	public int getLightDampening() {
		return canOcclude() ? 15 : 0;
	}

	public boolean hasBlockEntity() {
		return this.owner instanceof EntityBlock;
	}

	/** Where a placed block asks for post-processing; no stand-in block does. */
	public @Nullable BlockPos getPostProcessPos(final BlockGetter level, final BlockPos pos) {
		return null;
	}

	public FluidState getFluidState() {
		return this.owner.getFluidState(this);
	}

	@Override
	public String toString() {
		return this.owner.toString();
	}

	public boolean is(final Block block) {
		return this.owner == block;
	}

	/** Stand-in blocks are in no tag. */
	public boolean is(final TagKey<Block> tag) {
		return false;
	}

	/** Stand-in states have no properties. */
	public <T extends Comparable<T>> T getValue(final Property<T> property) {
		throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + this.owner);
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(final Property<T> property, final V value) {
		throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + this.owner);
	}

	public boolean blocksMotion() {
		return canOcclude();
	}

	/** Air and fluids give way to a placed block. */
	public boolean canBeReplaced() {
		return isAir() || !getFluidState().isEmpty();
	}

	public boolean hasAnalogOutputSignal() {
		return false;
	}

	public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
		return canOcclude() ? Shapes.block() : Shapes.empty();
	}

	/** A block entity survives a change between states of its own block. */
	public boolean shouldChangedStateKeepBlockEntity(final BlockState oldState) {
		return hasBlockEntity() && oldState.getBlock() == this.owner;
	}

	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockEntityType<T> type) {
		return this.owner instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, this, type) : null;
	}

	/** No stand-in block reacts to being placed, removed or to its neighbours. */
	public void onPlace(final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
	}

	public void affectNeighborsAfterRemoval(final Level level, final BlockPos pos, final boolean movedByPiston) {
	}

	public void updateNeighbourShapes(final Level level, final BlockPos pos, final int flags, final int updateLimit) {
	}

	public void updateIndirectNeighbourShapes(final Level level, final BlockPos pos, final int flags, final int updateLimit) {
	}
}
