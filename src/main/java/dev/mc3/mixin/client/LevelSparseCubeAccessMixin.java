/*
 * On Level, changes behavior only when the level is a ClientLevel in cubic mode. It replaces both
 * bounds checks with a per-axis CubePos.isBlockCoordinate test and asks ClientCubeCache first for
 * block and fluid reads and for block writes. Reads fall through to vanilla when the cache returns
 * null. Writes fall through unless the cache reports the position as outside its mirror, in which
 * case the cache's changed flag becomes the result. Server levels and non-cubic clients keep
 * vanilla behavior in every method.
 */
package dev.mc3.mixin.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.client.ClientCubeCache;
import dev.mc3.client.CubicClientState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelSparseCubeAccessMixin {
	@Inject(method = "isInWorldBounds", at = @At("HEAD"), cancellable = true)
	private void mc3$isInSparseWorldBounds(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		ClientLevel level = mc3$clientLevel();
		if (level == null || !CubicClientState.isCubic(level)) return;

		// Both bounds methods use the same test, so the vanilla level's minimum and maximum build
		// height do not limit cubic positions. A position is legal only when all three axes pass.
		cir.setReturnValue(mc3$isLegal(pos));
	}

	@Inject(method = "isInValidBounds", at = @At("HEAD"), cancellable = true)
	private void mc3$isInSparseValidBounds(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		ClientLevel level = mc3$clientLevel();
		if (level == null || !CubicClientState.isCubic(level)) return;

		cir.setReturnValue(mc3$isLegal(pos));
	}

	@Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
	private void mc3$getSparseBlockState(BlockPos pos, CallbackInfoReturnable<BlockState> cir) {
		ClientLevel level = mc3$clientLevel();
		if (level == null || !CubicClientState.isCubic(level)) return;

		// A null result means the cache holds no state for this position, and vanilla
		// getBlockState then runs as usual.
		BlockState state = ClientCubeCache.storedBlockState(level, pos);
		if (state != null) cir.setReturnValue(state);
	}

	@Inject(method = "getFluidState", at = @At("HEAD"), cancellable = true)
	private void mc3$getSparseFluidState(BlockPos pos, CallbackInfoReturnable<FluidState> cir) {
		ClientLevel level = mc3$clientLevel();
		if (level == null || !CubicClientState.isCubic(level)) return;

		FluidState state = ClientCubeCache.storedFluidState(level, pos);
		if (state != null) cir.setReturnValue(state);
	}

	@Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"), cancellable = true)
	private void mc3$setSparseBlockState(
			BlockPos pos,
			BlockState state,
			int flags,
			int recursionLeft,
			CallbackInfoReturnable<Boolean> cir
	) {
		ClientLevel level = mc3$clientLevel();
		if (level == null || !CubicClientState.isCubic(level)) return;

		ClientCubeCache.StoredBlockWrite write = ClientCubeCache.writeStoredBlockState(level, pos, state);
		// writeStoredBlockState is called for every cubic write. Only when the position is outside
		// the mirror is vanilla setBlock skipped, returning the cache's changed flag; otherwise
		// vanilla setBlock also runs.
		if (write.outsideMirror()) cir.setReturnValue(write.changed());
	}

	private ClientLevel mc3$clientLevel() {
		// Going through Object lets the instanceof test compile, since the mixin class is not
		// statically a ClientLevel.
		Object self = this;
		return self instanceof ClientLevel clientLevel ? clientLevel : null;
	}

	private static boolean mc3$isLegal(BlockPos pos) {
		return CubePos.isBlockCoordinate(pos.getX())
				&& CubePos.isBlockCoordinate(pos.getY())
				&& CubePos.isBlockCoordinate(pos.getZ());
	}
}
