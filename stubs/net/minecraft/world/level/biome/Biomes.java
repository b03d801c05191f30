// Stand-in for Minecraft (Biomes): keys of the built-in biomes MC³'s stand-ins name.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Built-in biome keys. */
public final class Biomes {
	public static final ResourceKey<Biome> THE_END = key("the_end");
	public static final ResourceKey<Biome> END_HIGHLANDS = key("end_highlands");
	public static final ResourceKey<Biome> END_MIDLANDS = key("end_midlands");
	public static final ResourceKey<Biome> SMALL_END_ISLANDS = key("small_end_islands");
	public static final ResourceKey<Biome> END_BARRENS = key("end_barrens");

	private Biomes() {
	}

	private static ResourceKey<Biome> key(String path) {
		return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(path));
	}
}
