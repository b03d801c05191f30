// Stand-in for Minecraft (built-in registries): the static registries the mod reads.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.server.level.TicketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.BiomeSources;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Builds only these registries and fills some of them when the class loads. BLOCK, FLUID and
 * ENTITY_TYPE are plain registries here, so an unknown identifier gives null, unlike Minecraft's
 * defaulted ones, which answer air, empty and pig.
 */
public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
	public static final Registry<ChunkStatus> CHUNK_STATUS = new MappedRegistry<>(Registries.CHUNK_STATUS);
	public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = new MappedRegistry<>(Registries.BIOME_SOURCE);
	public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = new MappedRegistry<>(Registries.CHUNK_GENERATOR);
	public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
	public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE);
	public static final Registry<TicketType> TICKET_TYPE = new MappedRegistry<>(Registries.TICKET_TYPE);
	public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);

	static {
		// Loads the classes that register their entries, as the game's bootstrap does.
		for (final Class<?> registering : new Class<?>[] { Blocks.class, ChunkStatus.class }) {
			try {
				Class.forName(registering.getName(), true, registering.getClassLoader());
			} catch (ClassNotFoundException exception) {
				throw new ExceptionInInitializerError(exception);
			}
		}
		BiomeSources.bootstrap(BIOME_SOURCE);
		Registry.register(FLUID, Identifier.withDefaultNamespace("empty"), Fluids.EMPTY);
		Registry.register(FLUID, Identifier.withDefaultNamespace("water"), Fluids.WATER);
		Registry.register(FLUID, Identifier.withDefaultNamespace("lava"), Fluids.LAVA);
	}

	private BuiltInRegistries() {
	}
}
