// Stand-in for Minecraft (BuiltInRegistries): the registries filled from code.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.BiomeSources;

/** Code-filled registries. */
public final class BuiltInRegistries {
	public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = new MappedRegistry<>(Registries.BIOME_SOURCE);
	public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);

	static {
		BiomeSources.bootstrap(BIOME_SOURCE);
	}

	private BuiltInRegistries() {
	}
}
