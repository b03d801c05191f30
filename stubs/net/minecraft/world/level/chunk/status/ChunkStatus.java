// Stand-in for Minecraft (chunk status): the generation steps a chunk passes, registered by name.
package net.minecraft.world.level.chunk.status;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ChunkStatus {
	public static final ChunkStatus EMPTY = register("empty");
	public static final ChunkStatus BIOMES = register("biomes");
	public static final ChunkStatus FEATURES = register("features");
	public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light");
	public static final ChunkStatus FULL = register("full");

	private final String name;

	private ChunkStatus(final String name) {
		this.name = name;
	}

	private static ChunkStatus register(final String name) {
		return Registry.register(BuiltInRegistries.CHUNK_STATUS, Identifier.withDefaultNamespace(name), new ChunkStatus(name));
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
