/*
 * Writes into a cube far above the world's height through the repository's synchronous write path.
 * It checks fluid state, the rules for block entities, ticking, dirtiness and removal. BoxBlock
 * registers a test block and its block entity type, so the cube has a ticking entity to hold.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResidentCubeTest {
	/** A block holding a plain block entity that counts its ticks. */
	static final class BoxBlock extends Block implements EntityBlock {
		/**
		 * Static, so it counts every box tick in the JVM.
		 */
		static final AtomicInteger TICKS = new AtomicInteger();
		/**
		 * BOX is built before TYPE so that TYPE's block set holds it.
		 */
		static final BoxBlock BOX = new BoxBlock();
		/**
		 * The factory reads TYPE only when it is called, after the field has been set.
		 */
		static final BlockEntityType<BlockEntity> TYPE = new BlockEntityType<>(
				(pos, state) -> new BlockEntity(BoxBlock.TYPE, pos, state) {}, Set.of(BOX));

		static {
			Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath("mc3test", "box"), TYPE);
		}

		BoxBlock() {
			super(Properties.of());
			// Adds the state to the global state id map, which paletted sections use to store it.
			BLOCK_STATE_REGISTRY.add(defaultBlockState());
			Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("mc3test", "box"), this);
		}

		@Override
		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			return TYPE.create(pos, state);
		}

		@Override
		public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
			// Counts every tick, whatever the entity type.
			return (tickLevel, pos, tickState, blockEntity) -> TICKS.incrementAndGet();
		}
	}

	@Test
	void synchronousWriteLandsInACubeAtAnyHeightWithItsTickingBlockEntity(@TempDir Path world) throws Exception {
		ServerLevel level = HostWorld.server(world).overworld();
		LevelCubeRepository repository = LevelCubeRepository.get(level);
		// Block y 20,000,005 is cube y 1,250,000 with local y 5 (20,000,000 = 16 × 1,250,000), and
		// x -3 is local x 13 in cube x -1.
		CubeBlockAddress address = CubeBlockAddress.of(new BlockPos(-3, 20_000_005, 7));
		ResidentCube cube = repository.demandResidentForSynchronousWrite(address.cubePos());
		// A second demand hands back the same resident.
		assertSame(cube, repository.demandResidentForSynchronousWrite(address.cubePos()));
		int x = address.localX(), y = address.localY(), z = address.localZ();
		assertTrue(cube.hasOnlyAir());

		// setBlockState returns the previous state.
		assertSame(Blocks.AIR.defaultBlockState(), cube.setBlockState(x, y, z, Blocks.WATER.defaultBlockState()));
		assertSame(Fluids.WATER, cube.getFluidState(x, y, z).getType());
		assertFalse(cube.hasOnlyAir());
		// Water cannot hold a box's block entity.
		assertFalse(cube.setBlockEntity(x, y, z, BoxBlock.TYPE.create(BlockPos.ZERO, BoxBlock.BOX.defaultBlockState()), level));

		cube.setBlockState(x, y, z, BoxBlock.BOX.defaultBlockState());
		// Called with true, the box gets its entity; called with false, the same entity comes
		// back.
		BlockEntity box = cube.getBlockEntity(x, y, z, level, true);
		assertNotNull(box);
		assertSame(box, cube.getBlockEntity(x, y, z, level, false));
		level.tick(() -> true);
		// One level tick ticks the box once.
		assertEquals(1, BoxBlock.TICKS.get());
		LevelCubeRepository.flushAndWaitIfPresent(level);
		assertFalse(cube.isDirty());
		// Marking the entity dirty makes the cube dirty again after the flush cleaned it.
		assertTrue(cube.markBlockEntityDirty(x, y, z) && cube.isDirty());

		assertTrue(cube.removeBlockEntity(x, y, z) && box.isRemoved());
		assertNull(cube.getBlockEntity(x, y, z, level, false));
		// Removing a second time returns false.
		assertFalse(cube.removeBlockEntity(x, y, z));
		level.tick(() -> true);
		// The removed entity no longer ticks.
		assertEquals(1, BoxBlock.TICKS.get());
		LevelCubeRepository.unload(level);
	}
}
