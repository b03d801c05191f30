/*
 * Exercises how a tall ProtoChunk column is reduced for saving. CanonicalChunkSections shares one
 * air section across every empty slot, and ElidedColumnSections drops runs of those slots from the
 * section data and rebuilds them from a marker. WindowedColumnSections and ExactSectionYs carry
 * placeholder sections, and Ys too large for a byte, through the serialized tag.
 * StubCoveredColumns blanks sections whose cubes are covered elsewhere. Each column test calls
 * canonicalise before it elides or scans, and the last test drives ChunkSaveBackpressure on its
 * own.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.mc3.api.cube.CubePos;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.SerializableChunkData.SectionData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnSectionsTest {
	/**
	 * The biome is registered so its holder has the key minecraft:plains. That is the name the
	 * elided marker records and the name the restore lookup receives.
	 */
	static final Holder<Biome> PLAINS = new MappedRegistry<Biome>(Registries.BIOME)
			.register(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")), new Biome());
	static final PalettedContainerFactory FACTORY = factory();
	static final BlockState STONE = Blocks.STONE.defaultBlockState();

	/**
	 * Containers default to air and have plains as the only biome.
	 */
	static PalettedContainerFactory factory() {
		IdMapper<Holder<Biome>> biomes = new IdMapper<>();
		biomes.add(PLAINS);
		return new PalettedContainerFactory(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), biomes, PLAINS);
	}

	/** A column of 600 sections, Y -300..299: tall enough for canonical sections. */
	static ProtoChunk tallColumn() {
		// 9600 blocks from Y -4800 gives 600 sections with section Ys -300 through 299, so index 0
		// is Y -300.
		LevelHeightAccessor height = new LevelHeightAccessor() {
			@Override public int getHeight() { return 9600; }
			@Override public int getMinY() { return -4800; }
		};
		// Column (2, 3) spans block X 32..47 and Z 48..63, which is why the block positions below
		// fall inside it.
		return new ProtoChunk(new ChunkPos(2, 3), UpgradeData.EMPTY, height, FACTORY, null);
	}

	/** The section data of a column snapshot as SerializableChunkData.copyOf lists it, without light. */
	static List<SectionData> sectionData(ChunkAccess chunk) {
		List<SectionData> data = new ArrayList<>();
		for (int index = 0; index < chunk.getSections().length; index++) {
			// Each entry pairs a section Y with the live section object in the column array.
			data.add(new SectionData(chunk.getSectionYFromSectionIndex(index), chunk.getSections()[index], null, null));
		}
		return data;
	}

	@Test
	void canonicalAirSectionsAreSharedDetachedOnWriteElidedAndRestored() {
		ProtoChunk chunk = tallColumn();
		// Puts stone in section Y 0, which is index 300; every other section stays air.
		chunk.setBlockState(new BlockPos(33, 5, 49), STONE, 0);
		CanonicalChunkSections.canonicalise(chunk);
		LevelChunkSection[] sections = chunk.getSections();
		// After canonicalise every air slot refers to one shared instance, so index 0 and index
		// 599 hold the same object.
		LevelChunkSection canonical = sections[0];
		assertTrue(CanonicalChunkSections.isCanonicalShared(canonical));
		assertSame(canonical, sections[599]);
		assertFalse(CanonicalChunkSections.isCanonicalShared(sections[chunk.getSectionIndexFromSectionY(0)]));
		// Detaching index 1 puts a private copy into the column array. Writing to that copy leaves
		// the shared section all air.
		LevelChunkSection detached = CanonicalChunkSections.detachIfShared(chunk, 1);
		assertNotSame(canonical, detached);
		assertSame(detached, sections[1]);
		detached.setBlockState(0, 0, 0, STONE, false);
		assertTrue(canonical.hasOnlyAir());

		List<SectionData> data = sectionData(chunk);
		var elided = ElidedColumnSections.elideFromSectionData(chunk, data);
		// The air runs between non-air sections become ranges: -300 alone, -298..-1, and 1..299.
		// Section -299 now holds stone and section 0 holds the first stone, so they are the only
		// entries left in data.
		assertEquals(List.of(new ElidedColumnSections.ElidedSection(-300, -300, "minecraft:plains"),
				new ElidedColumnSections.ElidedSection(-298, -1, "minecraft:plains"),
				new ElidedColumnSections.ElidedSection(1, 299, "minecraft:plains")), elided);
		assertEquals(List.of(-299, 0), data.stream().map(SectionData::y).toList());
		CompoundTag tag = new CompoundTag();
		ElidedColumnSections.writeElidedMarker(tag, elided);
		// The marker written to the tag reads back as the same list of ranges.
		assertEquals(elided, ElidedColumnSections.readElidedMarker(tag));

		ProtoChunk loaded = tallColumn();
		// Restoring onto a fresh column puts the shared canonical section into every elided slot.
		// Section -299 is in no range, so it keeps the column's own section.
		ElidedColumnSections.restoreElidedSections(loaded, ElidedColumnSections.readElidedMarker(tag), FACTORY, name -> PLAINS);
		assertSame(canonical, loaded.getSections()[0]);
		assertSame(canonical, loaded.getSections()[599]);
		assertFalse(CanonicalChunkSections.isCanonicalShared(loaded.getSections()[1]));
	}

	@Test
	void windowedAndExactYMarkersSurviveSaveAndParse() {
		ProtoChunk chunk = tallColumn();
		// Y 5000 is outside -300..299, so only -300 and 200 are reported as windowed.
		WindowedColumnSections.installMarkedPlaceholders(chunk, new int[] {-300, 200, 5000}, FACTORY);
		int[] windowed = WindowedColumnSections.columnWindowedSectionYs(chunk);
		assertArrayEquals(new int[] {-300, 200}, windowed);

		// the written tag as vanilla lays sections out, with the exact Y the mixin writes beside the byte one
		CompoundTag tag = new CompoundTag();
		ListTag sections = new ListTag();
		int[] ys = {-300, 7, 200, 5000};
		for (int y : ys) {
			CompoundTag section = new CompoundTag();
			// The byte Y truncates, so 200 reads back as -56 and 5000 as -120. The exact Y written
			// beside it is what preserves the real value.
			section.putByte("Y", (byte) y);
			ExactSectionYs.writeExactMarker(section, y);
			section.put("block_states", new CompoundTag());
			sections.add(section);
		}
		tag.put("sections", sections);
		ListTag blockEntities = new ListTag();
		// Block Ys 115 and 3203 lie in sections 7 and 200.
		for (int y : new int[] {7 * 16 + 3, 200 * 16 + 3}) {
			CompoundTag blockEntity = new CompoundTag();
			blockEntity.putInt("y", y);
			blockEntities.add(blockEntity);
		}
		tag.put("block_entities", blockEntities);
		// The failure callback must not run. Patching strips block_states from the windowed
		// sections, and it drops the exact-Y tag where the byte Y already matches, as it does for
		// section 7.
		WindowedColumnSections.patchSerializedSections(FACTORY, chunk.getPos(), windowed, tag, null, () -> fail());
		WindowedColumnSections.writeWindowedMarker(tag, windowed);
		assertFalse(sections.getCompound(0).orElseThrow().contains("block_states"));
		assertTrue(sections.getCompound(1).orElseThrow().contains("block_states"));
		assertFalse(sections.getCompound(1).orElseThrow().contains(ExactSectionYs.EXACT_Y_TAG));
		assertFalse(sections.getCompound(2).orElseThrow().contains("block_states"));

		int[] read = WindowedColumnSections.readWindowedMarker(tag);
		assertArrayEquals(windowed, read);
		// Only the block entity inside windowed section 200 is removed, leaving one.
		WindowedColumnSections.stripBlockEntitiesInWindowedSections(tag, read);
		assertEquals(1, tag.getListOrEmpty("block_entities").size());
		List<SectionData> parsed = new ArrayList<>();
		for (int y : ys) {
			parsed.add(new SectionData((byte) y, new LevelChunkSection(FACTORY), null, null));
		}
		// The exact-Y tags replace the byte Ys with the true ones. The section at 5000 lies
		// outside the column and is left without a section object.
		ExactSectionYs.repairParsedSectionYs(chunk, tag, parsed);
		assertEquals(List.of(-300, 7, 200, 5000), parsed.stream().map(SectionData::y).toList());
		assertNull(parsed.get(3).chunkSection());
	}

	@Test
	void stubCoveredColumnCoversPersistedAndWindowedSlotsOnly(@TempDir Path world) throws Exception {
		ProtoChunk chunk = tallColumn();
		chunk.setBlockState(new BlockPos(32, 0, 48), STONE, 0);
		chunk.setBlockState(new BlockPos(32, 16, 48), STONE, 0);
		WindowedColumnSections.installMarkedPlaceholders(chunk, new int[] {2}, FACTORY);
		CanonicalChunkSections.canonicalise(chunk);
		// No cube is resident, and only cubes at Y 0 count as persisted.
		var authority = new StubCoveredColumns.CoverageAuthority() {
			@Override public ResidentCube resident(CubePos cube) { return null; }
			@Override public boolean isPersistedOnDisk(CubePos cube) { return cube.y() == 0; }
		};
		// Section 0 is covered because its cube is on disk, and section 2 because it is windowed.
		// Section 1 holds stone but is not persisted, so it is not covered. With no residents
		// there is nothing to flush.
		var scan = StubCoveredColumns.scanColumn(chunk, authority);
		assertArrayEquals(new int[] {0, 2}, scan.sectionYs());
		assertFalse(scan.hasFlushWork());
		List<SectionData> data = sectionData(chunk);
		// Both covered entries are replaced with air sections, and the returned count is 2.
		assertEquals(2, StubCoveredColumns.replaceCoveredSections(FACTORY, data, scan.sectionYs()));
		assertTrue(data.get(chunk.getSectionIndexFromSectionY(0)).chunkSection().hasOnlyAir());
		assertFalse(data.get(chunk.getSectionIndexFromSectionY(1)).chunkSection().hasOnlyAir());
		boolean[] reminded = {false};
		// Section 1 is not covered, so verification calls the reminder and throws.
		assertThrows(IllegalStateException.class,
				() -> StubCoveredColumns.verifyCovered(chunk.getPos(), new int[] {0, 1}, authority, () -> reminded[0] = true));
		assertTrue(reminded[0]);

		// A dirty resident the repository refuses to save (it no longer holds it) fails the column save.
		LevelCubeRepository first = LevelCubeRepository.get(HostWorld.server(world.resolve("a")).overworld());
		first.retain(CubePos.of(2, 0, 3));
		ResidentCube dirty = LevelCubeRepositoryTest.await(first, first.getOrGenerate(CubePos.of(2, 0, 3)));
		LevelCubeRepository other = LevelCubeRepository.get(HostWorld.server(world.resolve("b")).overworld());
		var saves = StubCoveredColumns.scheduleCubeSaves(other,
				new StubCoveredColumns.StubScan(new int[] {0}, Set.of(), List.of(dirty), List.of()));
		reminded[0] = false;
		assertThrows(IllegalStateException.class,
				() -> StubCoveredColumns.awaitCubeSaves(saves, chunk.getPos(), () -> reminded[0] = true));
		assertTrue(reminded[0]);
	}

	@Test
	void saveBackpressureShedsOnlyCubicNonFlushStoresAtTheCap() {
		List<String> warnings = new ArrayList<>();
		var meter = ChunkSaveBackpressure.forTesting(warnings::add);
		// Nothing is shed below the cap. At the cap nothing is shed either when the first flag is
		// clear or the second flag is set.
		int cap = ChunkSaveBackpressure.MAX_ACTIVE_COLUMN_STORES;
		assertFalse(meter.onProposedStore(false, false, cap) || meter.onProposedStore(true, true, cap)
				|| meter.onProposedStore(true, false, cap - 1));
		// At the cap, each store with the first flag set and the second clear is shed and counted.
		// After WARN_EVERY_SHEDS such stores, two warnings have been logged.
		for (int shed = 0; shed < ChunkSaveBackpressure.WARN_EVERY_SHEDS; shed++) {
			assertTrue(meter.onProposedStore(true, false, cap));
		}
		assertEquals(ChunkSaveBackpressure.WARN_EVERY_SHEDS, meter.shedTotal());
		assertEquals(2, warnings.size());
	}
}
