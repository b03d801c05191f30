// Stand-in for Minecraft (chunk status): the generation steps a chunk passes, registered by name.
package net.minecraft.world.level.chunk.status;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class ChunkStatus {
	/**
	 * Only seven statuses are chained here, unlike Minecraft, which also has structure_references,
	 * noise, surface, light and spawn among them, so each index here is lower than Minecraft's.
	 */
	public static final ChunkStatus EMPTY = register("empty", null);
	public static final ChunkStatus STRUCTURE_STARTS = register("structure_starts", EMPTY);
	public static final ChunkStatus BIOMES = register("biomes", STRUCTURE_STARTS);
	public static final ChunkStatus CARVERS = register("carvers", BIOMES);
	public static final ChunkStatus FEATURES = register("features", CARVERS);
	public static final ChunkStatus INITIALIZE_LIGHT = register("initialize_light", FEATURES);
	public static final ChunkStatus FULL = register("full", INITIALIZE_LIGHT);

	private final String name;
	private final int index;
	private final @Nullable ChunkStatus parent;

	private ChunkStatus(final String name, final @Nullable ChunkStatus parent) {
		this.name = name;
		this.parent = parent;
		this.index = parent == null ? 0 : parent.index + 1;
	}

	private static ChunkStatus register(final String name, final @Nullable ChunkStatus parent) {
		return Registry.register(BuiltInRegistries.CHUNK_STATUS, Identifier.withDefaultNamespace(name), new ChunkStatus(name, parent));
	}

	/** The registered status of that name, or null. */
	public static @Nullable ChunkStatus byName(final String name) {
		return BuiltInRegistries.CHUNK_STATUS.getValue(Identifier.tryParse(name));
	}

	public boolean isOrAfter(final ChunkStatus status) {
		return this.index >= status.index;
	}

	public boolean isBefore(final ChunkStatus status) {
		return this.index < status.index;
	}

	public ChunkStatus getParent() {
		return this.parent == null ? this : this.parent;
	}

	public boolean isAfter(final ChunkStatus status) {
		return this.index > status.index;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
