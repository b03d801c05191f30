// Stand-in for Minecraft (built-in registries): the static registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new MappedRegistry<>();
	public static final Registry<ChunkStatus> CHUNK_STATUS = new MappedRegistry<>();

	static {
		// Loads the classes that register their entries, as the game's bootstrap does.
		for (final Class<?> registering : new Class<?>[] { Blocks.class, ChunkStatus.class }) {
			try {
				Class.forName(registering.getName(), true, registering.getClassLoader());
			} catch (ClassNotFoundException exception) {
				throw new ExceptionInInitializerError(exception);
			}
		}
	}

	private BuiltInRegistries() {
	}
}
