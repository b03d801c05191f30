// Stand-in for Minecraft (Heightmap): per column of a chunk, the lowest Y above every block of a kind.
package net.minecraft.world.level.levelgen;

import dev.mc3.mixin.client.HeightmapAccessor;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.Fluids;

/** The first free Y of each of a chunk's 16x16 columns, counting the blocks its type finds opaque. */
// as MC³'s HeightmapAccessor adds at run time
public class Heightmap implements HeightmapAccessor {
	private final ChunkAccess chunk;
	private final Predicate<BlockState> isOpaque;
	private final int[] data = new int[256];

	public Heightmap(ChunkAccess chunk, Types type) {
		this.chunk = chunk;
		this.isOpaque = type.isOpaque();
		Arrays.fill(this.data, chunk.getMinY());
	}

	/** Fills the heightmaps of {@code types} by scanning every column down from the highest filled section. */
	public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
		int topY = chunk.getMinY() + (chunk.getHighestFilledSectionIndex() + 1) * 16 - 1;
		for (Types type : types) {
			Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					heightmap.data[x + z * 16] = heightmap.firstAvailableFrom(x, topY, z);
				}
			}
		}
	}

	/** Accounts for {@code state} newly at the position; true when the column's height changed. */
	public boolean update(int x, int y, int z, BlockState state) {
		int first = this.getFirstAvailable(x, z);
		if (y <= first - 2) {
			return false;
		}
		if (this.isOpaque.test(state)) {
			if (y >= first) {
				this.data[x + z * 16] = y + 1;
				return true;
			}
		} else if (first - 1 == y) {
			this.data[x + z * 16] = this.firstAvailableFrom(x, y - 1, z);
			return true;
		}
		return false;
	}

	/** The data as vanilla stores it: each column's first free Y relative to the chunk's min Y. */
	@Override
	public BitStorage mc3$getData() {
		return new BitStorage() {
			@Override
			public int get(int index) {
				return Heightmap.this.data[index] - Heightmap.this.chunk.getMinY();
			}

			@Override
			public void set(int index, int value) {
				Heightmap.this.data[index] = value + Heightmap.this.chunk.getMinY();
			}
		};
	}

	public int getFirstAvailable(int x, int z) {
		return this.data[x + z * 16];
	}

	private int firstAvailableFrom(int x, int topY, int z) {
		for (int y = topY; y >= this.chunk.getMinY(); y--) {
			if (this.isOpaque.test(this.chunk.getSection(this.chunk.getSectionIndex(y)).getBlockState(x, y & 15, z))) {
				return y + 1;
			}
		}
		return this.chunk.getMinY();
	}

	/** Heightmap kinds by the blocks they count. */
	public enum Types {
		WORLD_SURFACE_WG(state -> !state.isAir()),
		WORLD_SURFACE(state -> !state.isAir()),
		OCEAN_FLOOR_WG(state -> state.canOcclude()),
		MOTION_BLOCKING(state -> state.canOcclude() || state.getFluidState().getType() != Fluids.EMPTY);

		private final Predicate<BlockState> isOpaque;

		Types(Predicate<BlockState> isOpaque) {
			this.isOpaque = isOpaque;
		}

		public Predicate<BlockState> isOpaque() {
			return this.isOpaque;
		}
	}
}
