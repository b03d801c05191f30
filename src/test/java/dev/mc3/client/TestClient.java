/*
 * Builds the shared fixtures for the client tests. These are a paletted-container factory with air
 * and one plains biome, and a client whose player stands at a chosen point in a level fixed at
 * minimum Y -64 and height 384. They also include cube payloads serialised from a real chunk
 * section. The client levels and the cube sections share CONTAINERS, so both use one block-state
 * and biome setup.
 */
package dev.mc3.client;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeWithLightV2Payload;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/** A client in an overworld-high client level, for the client tests. */
public final class TestClient {
	/**
	 * Built once when the class loads and shared by every client level and section made here.
	 */
	public static final PalettedContainerFactory CONTAINERS = containers();

	private TestClient() { }

	private static PalettedContainerFactory containers() {
		// One plains biome serves both as the only registered biome and as the default.
		final Holder<Biome> plains = Holder.direct(new Biome());
		final IdMapper<Holder<Biome>> biomes = new IdMapper<>();
		biomes.add(plains);
		// Air is the default block state, so a new section is all air.
		return new PalettedContainerFactory(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), biomes, plains);
	}

	/** A client level over the vanilla overworld height, shown by a client whose player stands at {@code at}. */
	public static Minecraft client(final Vec3 at) {
		// Uses a direct DimensionType(true) holder rather than a registry entry.
		return client(at, Holder.direct(new DimensionType(true)));
	}

	static Minecraft client(final Vec3 at, final Holder<DimensionType> type) {
		final Minecraft client = new Minecraft(new Options());
		// The level key is minecraft:overworld in the dimension registry, so a config must name
		// this identifier to cover this level.
		client.level = new ClientLevel(ResourceKey.create(ResourceKey.createRegistryKey(
				Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("overworld")),
				type, CONTAINERS) {
			@Override
			public long getGameTime() {
				return 0;
			}

			@Override
			public int getHeight() {
				// A height of 384 from a minimum Y of -64 makes block Y 319 the top, which covers
				// sections -4 to 19.
				return 384;
			}

			@Override
			public int getMinY() {
				return -64;
			}
		};
		client.player = new LocalPlayer(client.level);
		// The player is placed only after the level exists, at the given coordinates unchanged.
		client.player.setPos(at.x, at.y, at.z);
		return client;
	}

	/** A cube holding {@code state} at local (1, 2, 3), with full sky light. */
	public static CubeWithLightV2Payload cube(final CubePos pos, final BlockState state) {
		final LevelChunkSection section = new LevelChunkSection(CONTAINERS);
		// Only local (1, 2, 3) changes; the rest of the section stays air.
		section.setBlockState(1, 2, 3, state, false);
		final FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		// The section is written to a buffer and its readable bytes are copied out, giving the
		// bytes the payload carries.
		section.write(buffer);
		final byte[] bytes = new byte[buffer.readableBytes()];
		buffer.readBytes(bytes);
		// The first light layer is a uniform 15, the second is absent, and the list argument is
		// empty.
		return new CubeWithLightV2Payload(pos, bytes, List.of(), CompactLightLayer.uniform(15), CompactLightLayer.absent());
	}
}
