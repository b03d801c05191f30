// Stand-in for Minecraft (block): a block with a single state; every state has a network id.
package net.minecraft.world.level.block;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
	public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
	public static final int UPDATE_NEIGHBORS = 1;
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_KNOWN_SHAPE = 16;
	public static final int UPDATE_SUPPRESS_DROPS = 32;
	public static final int UPDATE_MOVE_BY_PISTON = 64;
	private final BlockState defaultBlockState;

	public Block(final Properties properties) {
		super(properties);
		this.defaultBlockState = new BlockState(this);
	}

	public final BlockState defaultBlockState() {
		return this.defaultBlockState;
	}

	/** What rain or snow falling on the block does: nothing for the stand-in's blocks. */
	public void handlePrecipitation(final BlockState state, final Level level, final BlockPos pos, final Biome.Precipitation precipitation) {
	}

	/** Marks an int holding a set of the {@code UPDATE_*} flags. */
	@Retention(RetentionPolicy.CLASS)
	@Target({ElementType.PARAMETER, ElementType.TYPE_USE})
	public @interface UpdateFlags {
	}

	@Override
	public String toString() {
		return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
	}

	/** Lifts entities standing in the space a taller state fills; the stand-in level keeps no entities. */
	public static BlockState pushEntitiesUp(final BlockState oldState, final BlockState newState, final Level level, final BlockPos pos) {
		return newState;
	}
}
