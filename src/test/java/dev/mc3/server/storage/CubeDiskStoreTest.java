/*
 * Checks the on-disk cube store: a fully populated StoredCube is saved, found at a sharded path,
 * loaded back equal and decodable, then deleted along with its emptied shard directories. A second
 * test wraps the system save durability in a recorder of forced directories. It checks that a
 * batch still forces a surviving cube's directory after another cube saved in that batch is
 * deleted. A third test drives the NBT codec directly: it reads a version-1 envelope, and it
 * refuses a newer version and an unknown status.
 */
package dev.mc3.server.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeDiskStoreTest {
	/**
	 * The only biome in the id map that containers() builds, so any biome read back from a section
	 * made here is PLAINS.
	 */
	private static final Holder<Biome> PLAINS = Holder.direct(new Biome());
	private static final PalettedContainerFactory CONTAINERS = containers();

	private static PalettedContainerFactory containers() {
		final IdMapper<Holder<Biome>> biomes = new IdMapper<>();
		biomes.add(PLAINS);
		return new PalettedContainerFactory(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), biomes, PLAINS);
	}

	/**
	 * Fills most fields with distinct contents (two placed blocks, one packed local position, a
	 * non-zero sky-light byte, a block entity and a scheduled tick), so the equality check after a
	 * load covers them.
	 */
	private static StoredCube cube(final CubePos position) {
		final LevelChunkSection section = new LevelChunkSection(CONTAINERS);
		section.setBlockState(1, 2, 3, Blocks.STONE.defaultBlockState(), false);
		section.setBlockState(15, 15, 15, Blocks.WATER.defaultBlockState(), false);
		final CompoundTag data = new CompoundTag();
		data.putString("CustomName", "box");
		final byte[] sky = new byte[2048];
		sky[7] = (byte) 0xF3;
		return new StoredCube(position, StoredCube.encodeSection(section), new short[] { CubePos.packLocal(1, 2, 3) },
				sky, null, List.of(StoredBlockEntity.of(4, 5, 6, Identifier.withDefaultNamespace("chest"), data)),
				List.of(StoredTick.of(Identifier.withDefaultNamespace("water"), 15, 15, 15, 40L, TickPriority.HIGH, 2L)),
				List.of(), ChunkStatus.FULL, CubeTerrainProvenance.generatedTerrain("seed-1"), true, 12L, 99L);
	}

	@Test
	void savesLoadsAndDeletesShardedCubeFiles(@TempDir final Path level) throws IOException {
		final CubeDiskStore store = new CubeDiskStore(level);
		final CubePos position = CubePos.of(-1, 300, 2);
		final StoredCube cube = cube(position);

		store.save(cube);
		// For position (-1, 300, 2) the file name holds each coordinate as eight hex digits
		// (ffffffff, 0000012c, 00000002), and the directories xff, z02 and y2c carry the low byte
		// of x, z and y in that order.
		final Path file = level.resolve("mc3/cubes/xff/z02/y2c/c.ffffffff.0000012c.00000002.nbt");
		assertEquals(file, store.pathFor(position));
		assertTrue(Files.isRegularFile(file));
		final StoredCube loaded = store.load(position).orElseThrow();
		assertEquals(cube, loaded);
		// Decoding with the same container factory checks that the stored section gives back the
		// placed blocks and the biome, not only equal stored data.
		final LevelChunkSection section = loaded.decodeSection(CONTAINERS);
		assertEquals(Blocks.STONE.defaultBlockState(), section.getBlockState(1, 2, 3));
		assertEquals(Blocks.WATER.defaultBlockState(), section.getBlockState(15, 15, 15));
		assertEquals(PLAINS, section.getNoiseBiome(3, 3, 3));

		assertTrue(store.delete(position));
		assertEquals(Optional.empty(), store.load(position));
		// A second delete finds no file and returns false instead of throwing, and the emptied
		// shard tree down from xff is gone.
		assertFalse(store.delete(position));
		assertFalse(Files.exists(level.resolve("mc3/cubes/xff")));
	}

	@Test
	void batchEndsAfterACubeSavedInItWasDeletedAndForcesTheOtherDirectories(@TempDir final Path level) throws IOException {
		// Records each directory the wrapped durability forces; the other two operations pass
		// straight through to the system one.
		final Set<Path> forced = new HashSet<>();
		final CubeDiskStore.SaveDurability system = CubeDiskStore.SaveDurability.system();
		final CubeDiskStore store = new CubeDiskStore(level, new StoredCubeNbtCodec(), new CubeDiskStore.SaveDurability() {
			@Override
			public void forceTemporaryFile(final Path temporary) throws IOException {
				system.forceTemporaryFile(temporary);
			}

			@Override
			public void moveAtomically(final Path temporary, final Path target) throws IOException {
				system.moveAtomically(temporary, target);
			}

			@Override
			public void forceDirectory(final Path directory) throws IOException {
				system.forceDirectory(directory);
				forced.add(directory);
			}
		});
		// The two positions differ in every coordinate, so their files sit in separate shard
		// directories. Deleting one mid-batch removes a directory the batch touched, yet endBatch
		// must still complete and force the kept cube's directory.
		final CubePos deleted = CubePos.of(1, 1, 1);
		final CubePos kept = CubePos.of(2, 2, 2);

		store.beginBatch();
		store.save(cube(deleted));
		store.save(cube(kept));
		assertTrue(store.delete(deleted));
		store.endBatch();
		assertTrue(forced.contains(store.pathFor(kept).getParent()));
	}

	@Test
	void codecReadsVersionOneAndRefusesUnknownData() throws IOException {
		final StoredCubeNbtCodec codec = new StoredCubeNbtCodec();
		final StoredCube cube = cube(CubePos.of(0, -4, 0));
		final CompoundTag legacy = codec.encode(cube);
		// Version 1 predates terrain provenance: whatever the envelope holds reads as legacy/unknown.
		legacy.putInt("schema_version", 1);
		final StoredCube read = codec.decode(legacy);
		assertEquals(CubeTerrainProvenance.legacyUnknown(), read.terrainProvenance());
		assertEquals(cube.blockEntities(), read.blockEntities());

		// A schema version above those the codec reads, or a status id that names no chunk status,
		// makes decode throw IOException instead of returning a cube.
		final CompoundTag future = codec.encode(cube);
		future.putInt("schema_version", 3);
		assertThrows(IOException.class, () -> codec.decode(future));
		final CompoundTag badStatus = codec.encode(cube);
		badStatus.putString("status", "minecraft:half_baked");
		assertThrows(IOException.class, () -> codec.decode(badStatus));
	}
}
