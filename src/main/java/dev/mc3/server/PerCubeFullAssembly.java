/*
 * Produces one finished cube by decorating it alone and packaging the result with light, block
 * entities and ticks. generate builds a memoised terrain source: a section comes from a resident
 * cube when one exists, otherwise from the shared pristine terrain cache, which fills a whole
 * aligned vertical batch through the carvers. Sky light is derived from that source; cubes outside
 * every layer come back as empty gaps, while others are decorated by CubeDecorationKernel over a
 * one-cube window and then get block light solved against resident neighbours. The span's
 * block-entity NBT, live block entities and scheduled ticks are converted to cube-local stored
 * forms.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a fully decorated single cube: decorates it against pristine neighbouring terrain,
 * solves its light and collects its block entities and scheduled ticks.
 */
final class PerCubeFullAssembly {
	/**
	 * Set on the first drop of harvested entities, so that warning is logged at most once per
	 * process, even with several threads generating.
	 */
	private static final AtomicBoolean WARNED_DROPPED_ENTITIES = new AtomicBoolean();

	private PerCubeFullAssembly() {
	}

	/**
	 * Looks up a resident cube by its position.
	 */
	@FunctionalInterface
	interface ResidentSource {
		Optional<ResidentCube> resident(CubePos position);
	}

	/**
	 * Everything generate needs; level is the only reference component allowed to be null, and the
	 * two seeds and skylit are primitives.
	 */
	record Inputs(
			@Nullable ServerLevel level,
			LayeredChunkGenerator generator,
			RandomState randomState,
			StructureManager carverStructures,
			long biomeZoomSeed,
			long worldSeed,
			PalettedContainerFactory containerFactory,
			RegistryAccess registries,
			CubeDecorationKernel.StructureManagerFactory structureManagers,
			ResidentSource residents,
			boolean skylit,
			LongSupplier gameTime,
			PristineTerrainCache terrainCache
	) {
		Inputs {
			Objects.requireNonNull(generator, "generator");
			Objects.requireNonNull(randomState, "randomState");
			Objects.requireNonNull(carverStructures, "carverStructures");
			Objects.requireNonNull(containerFactory, "containerFactory");
			Objects.requireNonNull(registries, "registries");
			Objects.requireNonNull(structureManagers, "structureManagers");
			Objects.requireNonNull(residents, "residents");
			Objects.requireNonNull(gameTime, "gameTime");
			Objects.requireNonNull(terrainCache, "terrainCache");
		}
	}

	/** Decorate one cube and assemble its full generated form. */
	static LayeredChunkGenerator.GeneratedFullCube generate(Inputs inputs, CubePos position) {
		Objects.requireNonNull(position, "position");
		// Local to one generate call, so sky derivation and decoration reading the same section
		// reuse one LevelChunkSection instead of asking residents or the cache again.
		Map<Long, LevelChunkSection> memo = new HashMap<>();
		CubeWorldGenRegion.TerrainSource terrain = (chunkX, chunkZ, sectionY) ->
				memo.computeIfAbsent(pack(chunkX, sectionY, chunkZ),
						ignored -> pristineSection(inputs, chunkX, chunkZ, sectionY));

		List<Integer> layerIndices = inputs.generator().layerIndicesForCube(position);
		// Derived before the gap check so gap cubes carry sky light too; when the sky band cannot
		// be completed the exception aborts this cube's generation, and it is null when the level
		// is not skylit.
		byte[] sky = inputs.skylit()
				? CubeGenerationLight.deriveSkyLight(position,
						vertical -> terrain.section(position.x(), position.z(), position.y() + vertical))
						.orElseThrow(() -> new IllegalStateException("Sky exposure band is incomplete for "
								+ position + "; retrying"))
				: null;
		if (layerIndices.isEmpty()) {
			// A cube outside every layer is an empty gap with nothing to decorate.
			LevelChunkSection gap = inputs.generator().emptyFullGap(position, inputs.randomState()).section();
			// Layer index -1 marks the gap; block light is empty and there are no block entities
			// or ticks.
			return new LayeredChunkGenerator.GeneratedFullCube(position, -1, gap, ShortList.of(), sky,
					CubeGenerationLight.emptyBlockLight(), List.of(), List.of(), List.of(), ChunkStatus.FULL);
		}

		var kernel = new CubeDecorationKernel(inputs.generator(), inputs.registries(), terrain,
				inputs.structureManagers(), inputs.randomState(), inputs.worldSeed(),
				inputs.containerFactory(), inputs.level());
		var column = new ChunkPos(position.x(), position.z());
		// The window runs from the cube's own Y to the same Y, so only this cube is harvested.
		var span = kernel.decorate(column, position.y(), position.y());
		if (!span.swallowedWrites().isEmpty()) {
			// Writes outside the decoration window were dropped; report them and continue.
			Mc3.LOGGER.warn("Per-cube decoration of {} dropped {} out-of-window writes (first at {}): "
							+ "a feature outreached its vertical origin halo",
					position, span.swallowedWrites().size(), span.swallowedWrites().getFirst().pos());
		}

		// The harvested section at the target Y must exist, because every later step reads the
		// decorated blocks.
		LevelChunkSection decorated = Objects.requireNonNull(span.sections().get(position.y()),
				"Decoration pass did not harvest its target cube " + position);
		// Block light is solved after decoration so that placed light sources count, with resident
		// neighbours supplying light across faces.
		byte[] block = CubeGenerationLight.solveBlockLight(position, decorated, neighbourLight(inputs, position));
		// Read once so every block and fluid tick shares the same base time.
		long gameTime = inputs.gameTime().getAsLong();
		return new LayeredChunkGenerator.GeneratedFullCube(position, layerIndices.getFirst(), decorated,
				postProcessing(span.postProcessing().get(position.y())), sky, block,
				blockEntities(span, inputs.registries()),
				storedTicks(span.blockTicks(), gameTime, BuiltInRegistries.BLOCK::getKey),
				storedTicks(span.fluidTicks(), gameTime, BuiltInRegistries.FLUID::getKey), ChunkStatus.FULL);
	}

	private static LevelChunkSection pristineSection(Inputs inputs, int chunkX, int chunkZ, int sectionY) {
		// A resident cube's section takes priority over generated pristine terrain.
		ResidentCube resident = inputs.residents().resident(CubePos.of(chunkX, sectionY, chunkZ)).orElse(null);
		if (resident != null) {
			// Prefer the resident cube's section over regenerating its terrain.
			return resident.lightScanSection();
		}
		// Generate the whole aligned terrain batch through the shared cache.
		return inputs.terrainCache().sectionBatch(
				CubePos.of(chunkX, sectionY, chunkZ),
				terrainBatchKeys(chunkX, sectionY, chunkZ),
				() -> inputs.generator().fillCubeBatchThroughCarvers(Blender.empty(), inputs.randomState(),
						inputs.carverStructures(), CubePos.of(chunkX, sectionY, chunkZ),
						inputs.biomeZoomSeed(), inputs.worldSeed())
						.thenApply(cubes -> {
							List<LevelChunkSection> sections = new ArrayList<>(cubes.size());
							for (LayeredChunkGenerator.GeneratedNoiseCube cube : cubes) {
								sections.add(cube.section());
							}
							return sections;
						}));
	}

	/** The keys of the aligned terrain batch containing the given section. */
	private static CubePos[] terrainBatchKeys(int chunkX, int sectionY, int chunkZ) {
		// With a batch start of 8 and four cubes per batch, the keys would be Y 8, 9, 10 and 11 at
		// the same X and Z.
		int batchMin = LayeredChunkGenerator.terrainBatchMinCubeY(sectionY);
		CubePos[] keys = new CubePos[LayeredChunkGenerator.TERRAIN_BATCH_CUBES];
		for (int row = 0; row < keys.length; row++) {
			keys[row] = CubePos.of(chunkX, batchMin + row, chunkZ);
		}
		return keys;
	}

	/** Block light of resident neighbours; null for neighbours that are not resident. */
	private static CubeGenerationLight.NeighbourLight neighbourLight(Inputs inputs, CubePos position) {
		// Each face's step offsets pick the neighbour; for a face stepping +1 in Y, cube (3,5,-2)
		// looks up (3,6,-2).
		return face -> inputs.residents()
				.resident(CubePos.of(position.x() + face.getStepX(), position.y() + face.getStepY(),
						position.z() + face.getStepZ()))
				.map(ResidentCube::blockLightSnapshot)
				.orElse(null);
	}

	private static ShortList postProcessing(short @Nullable [] harvested) {
		// Null and empty both give an immutable empty list.
		if (harvested == null || harvested.length == 0) return ShortList.of();
		ShortList result = new ShortArrayList(harvested.length);
		for (short packed : harvested) {
			result.add(DeferredLayerSlices.cubeLocalPostProcessing(packed));
		}
		return result;
	}

	private static @Nullable BlockState blockStateAt(CubeDecorationKernel.DecoratedCubeSpan span, BlockPos pos) {
		// The shift picks the window section and the masks give local coordinates: Y 37 maps to
		// section 2, local Y 5, and Y -1 maps to section -1, local Y 15.
		LevelChunkSection section = span.windowSections().get(pos.getY() >> 4);
		return section == null ? null : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}

	private static List<StoredBlockEntity> blockEntities(CubeDecorationKernel.DecoratedCubeSpan span,
			HolderLookup.Provider registries) {
		List<StoredBlockEntity> result = new ArrayList<>();
		// Block-entity NBT with a registered type id is stored as data.
		span.blockEntityNbts().forEach((pos, tag) -> {
			String rawId = tag.getStringOr("id", "");
			Identifier type = Identifier.tryParse(rawId);
			if (type != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type)) {
				result.add(new StoredBlockEntity(packLocal(pos), type, CubeBlockEntities.storedData(tag)));
				return;
			}
			// Otherwise a live block entity at the same position is used; failing that, a fresh one
			// is created from the placed block state.
			if (span.blockEntities().containsKey(pos)) return;
			BlockState state = blockStateAt(span, pos);
			Block block = state == null ? null : state.getBlock();
			if (block instanceof EntityBlock entityBlock) {
				// newBlockEntity may return null, which falls through to the warning.
				BlockEntity fresh = entityBlock.newBlockEntity(pos, state);
				if (fresh != null) {
					result.add(CubeBlockEntities.save(packLocal(pos), fresh, registries));
					return;
				}
			}
			Mc3.LOGGER.warn("Per-cube decoration dropped block-entity NBT at {} with unknown type id \"{}\"",
					pos, rawId);
		});
		// Live block entities are saved unless valid NBT at the same position was already stored.
		span.blockEntities().forEach((pos, blockEntity) -> {
			// Positions already stored from registered NBT are skipped so they are not saved
			// twice.
			CompoundTag pending = span.blockEntityNbts().get(pos);
			if (pending != null) {
				Identifier type = Identifier.tryParse(pending.getStringOr("id", ""));
				if (type != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type)) return;
			}
			result.add(CubeBlockEntities.save(packLocal(pos), blockEntity, registries));
		});
		// Unsigned comparison gives a fixed order in which a packed value with the sign bit set,
		// such as 0x8000, sorts last as 32768.
		result.sort(Comparator.comparingInt(blockEntity -> Short.toUnsignedInt(blockEntity.localPosition())));
		// Harvested entities are never stored; only the first drop in the process is reported.
		if (!span.entities().isEmpty() && WARNED_DROPPED_ENTITIES.compareAndSet(false, true)) {
			Mc3.LOGGER.warn("Per-cube decoration harvested {} entities that cube storage cannot persist; "
					+ "they are dropped (further drops are suppressed)", span.entities().size());
		}
		return List.copyOf(result);
	}

	private static <T> List<StoredTick> storedTicks(List<ScheduledTick<T>> ticks, long gameTime,
			Function<T, Identifier> typeId) {
		if (ticks.isEmpty()) return List.of();
		List<StoredTick> result = new ArrayList<>(ticks.size());
		for (ScheduledTick<T> tick : ticks) {
			// An unregistered type throws. The stored trigger time is the game time plus the
			// tick's trigger tick, so 1000 plus 5 is stored as 1005.
			result.add(StoredTick.of(Objects.requireNonNull(typeId.apply(tick.type()), "Unregistered decoration tick type"),
					tick.pos().getX() & 15, tick.pos().getY() & 15, tick.pos().getZ() & 15,
					gameTime + tick.triggerTick(), tick.priority(), tick.subTickOrder()));
		}
		return List.copyOf(result);
	}

	private static short packLocal(BlockPos pos) {
		// Masking keeps world coordinates cube-local: X -1 becomes 15 and X 17 becomes 1.
		return CubePos.packLocal(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
	}

	private static long pack(int chunkX, int sectionY, int chunkZ) {
		// X and Z keep their low 26 bits at bits 38 and 12, and Y keeps its low 12 bits; for
		// example sectionY -1 packs as 0xfff.
		return ((long) (chunkX & 0x3ffffff) << 38)
				| ((long) (chunkZ & 0x3ffffff) << 12)
				| (sectionY & 0xfff);
	}
}
