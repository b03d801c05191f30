package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposureCache;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.band.BandGenerationMutationGuard;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;
import dev.mc3.worldgen.structure.LayerKey;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jetbrains.annotations.Nullable;

/**
 * Generates a layer band into its loaded column in {@code deferred_band} mode. The band's cubes are
 * generated through the carvers off the server thread and written into the column's empty slots; on
 * the server thread the band is then decorated on the level itself with only that layer selected and
 * writes confined to the band's Ys and to the neighbouring columns that already hold the band's terrain.
 * The column's {@link BandGenerationState} records each band's progress and quarantines a failed band.
 * Cubes already resident in the changed columns get the band imported through {@link DeferredLayerSlices}.
 */
public final class DeferredLayerGenerationBackend implements LayerGenerationManager.Backend {
	/** Ticket level offset below full: the column itself is loaded as a full chunk. */
	private static final int TICKET_RADIUS = 0;

	private static final class Tickets {
		/**
		 * The type is registered when Tickets is first touched; init forces that while the
		 * registries still accept entries.
		 */
		static final TicketType BAND = Registry.register(BuiltInRegistries.TICKET_TYPE,
				Identifier.fromNamespaceAndPath("mc3", "deferred_band"), new TicketType(0L, 2));
	}

	private final ServerLevel level;
	private final LayeredChunkGenerator generator;
	private final List<LayerKey> layers;
	private final List<String> fingerprints;
	/** Band tickets per packed column. */
	private final Map<Long, Integer> ticketHolds = new HashMap<>();
	/**
	 * Each key holds at most one ticket hold, and ticketHolds counts these holds per column.
	 */
	private final Set<LayerGenerationManager.LayerGenerationKey> ticketed = new HashSet<>();
	/** Layer indices of bands to import into cubes that were loading when the band landed. */
	private final Map<CubePos, Set<Integer>> pendingImports = new HashMap<>();

	public DeferredLayerGenerationBackend(ServerLevel level, LayeredChunkGenerator generator) {
		this.level = Objects.requireNonNull(level, "level");
		this.generator = Objects.requireNonNull(generator, "generator");
		// Layers and fingerprints share the indices of generator.layers(); every index lookup
		// below relies on this.
		this.layers = generator.layers().stream().map(LayerKey::of).toList();
		this.fingerprints = generator.layers().stream()
				.map(layer -> layer.generationFingerprint(level.registryAccess()))
				.toList();
	}

	/** Registers the band ticket type while the registries are open. */
	public static void init() {
		Objects.requireNonNull(Tickets.BAND);
	}

	@Override
	public List<LayerKey> layers() {
		return layers;
	}

	@Override
	public List<Integer> layerIndicesForCube(CubePos cube) {
		return generator.layerIndicesForCube(cube);
	}

	@Override
	public boolean isGenerated(LayerGenerationManager.LayerGenerationKey key) {
		// Unknown layers, unloaded columns and columns without a ledger report not generated. A
		// quarantined band never counts as generated.
		int index = layers.indexOf(key.layer());
		LevelChunk column = level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ());
		BandGenerationState state = column == null ? null : ((BandGenerationStateAccess) column).mc3$getBandGenerationState();
		if (index < 0 || state == null) {
			return false;
		}
		Layer layer = generator.layers().get(index);
		return !state.isQuarantined(layer, fingerprints.get(index))
				&& state.isOrAfter(layer, fingerprints.get(index), ChunkStatus.FEATURES);
	}

	@Override
	public boolean canStart(LayerGenerationManager.LayerGenerationKey key) {
		// An unloaded column gets a ticket, and the band waits until a later check finds it
		// loaded.
		if (level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ()) != null) {
			return true;
		}
		hold(key);
		return false;
	}

	@Override
	public CompletableFuture<Runnable> start(LayerGenerationManager.LayerGenerationKey key) {
		int index = layers.indexOf(key.layer());
		LevelChunk column = level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ());
		if (index < 0 || column == null) {
			// The failure is wrapped in the Runnable so it is thrown where the finishing step
			// runs, not from start.
			return CompletableFuture.<Runnable>completedFuture(() -> {
				throw new IllegalStateException("Band " + key + " has no layer or no loaded column");
			});
		}
		// The hold keeps the column loaded until forget is called for this key.
		hold(key);
		Layer layer = generator.layers().get(index);
		String fingerprint = fingerprints.get(index);
		BandGenerationState state = reconciledLedger(column);
		if (state.isQuarantined(layer, fingerprint)) {
			return CompletableFuture.<Runnable>completedFuture(() -> {
				throw new IllegalStateException("Band " + key + " is quarantined in its column");
			});
		}
		// A band already past the carvers gets an empty cube list; finish then only decorates it.
		CompletableFuture<List<LayeredChunkGenerator.GeneratedNoiseCube>> terrain =
				state.isOrAfter(layer, fingerprint, ChunkStatus.CARVERS)
						? CompletableFuture.completedFuture(List.of())
						: terrain(key.chunkX(), key.chunkZ(), layer);
		// handle runs on success and on failure alike; finish receives the failure and quarantines
		// the band on the server thread.
		return terrain.<Runnable>handle((cubes, failure) -> () -> finish(key, index, cubes, failure));
	}

	@Override
	public void forget(LayerGenerationManager.LayerGenerationKey key) {
		// Only a key that took a hold releases one. Example: two bands in one column give 2 holds;
		// the first forget leaves 1, and the second removes the ticket.
		if (!ticketed.remove(key)) {
			return;
		}
		long column = ChunkPos.pack(key.chunkX(), key.chunkZ());
		int holds = ticketHolds.getOrDefault(column, 0);
		if (holds <= 1) {
			ticketHolds.remove(column);
			level.getChunkSource().removeTicketWithRadius(Tickets.BAND, ChunkPos.unpack(column), TICKET_RADIUS);
		} else {
			ticketHolds.put(column, holds - 1);
		}
	}

	/** Imports landed bands into cubes that finished loading since. */
	@Override
	public void tick() {
		if (pendingImports.isEmpty()) {
			return;
		}
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		var entries = pendingImports.entrySet().iterator();
		while (entries.hasNext()) {
			var entry = entries.next();
			// Without a repository every pending import is dropped.
			ResidentCube resident = repository == null ? null : repository.getIfLoaded(entry.getKey()).orElse(null);
			if (resident != null) {
				for (int index : entry.getValue()) {
					importBand(repository, entry.getKey(), resident, generator.layers().get(index));
				}
				entries.remove();
			} else if (repository == null || repository.inFlightCube(entry.getKey()) == null) {
				// the load ended without a resident: a later slice of the column carries the band.
				entries.remove();
			}
		}
	}

	@Override
	public boolean isDecorationPending(CubePos cube) {
		return pendingImports.containsKey(cube);
	}

	@Override
	public void close() {
		// This is a copy because forget removes keys from ticketed.
		for (var key : List.copyOf(ticketed)) {
			forget(key);
		}
		pendingImports.clear();
	}

	private void hold(LayerGenerationManager.LayerGenerationKey key) {
		if (ticketed.add(key)) {
			long column = ChunkPos.pack(key.chunkX(), key.chunkZ());
			// The ticket is added only for a column's first hold.
			if (ticketHolds.merge(column, 1, Integer::sum) == 1) {
				level.getChunkSource().addTicketWithRadius(Tickets.BAND, ChunkPos.unpack(column), TICKET_RADIUS);
			}
		}
	}

	/**
	 * The column's ledger reconciled with the current layers and attached again. A column without one
	 * was generated before bands were tracked: its bands holding blocks count as full.
	 */
	private BandGenerationState reconciledLedger(LevelChunk column) {
		BandGenerationStateAccess access = (BandGenerationStateAccess) column;
		BandGenerationState state = access.mc3$getBandGenerationState();
		List<Layer> stack = generator.layers();
		if (state == null) {
			state = BandGenerationState.forLegacyLayers(stack, fingerprints, ChunkStatus.FULL,
					layer -> bandHasOnlyAir(column, layer));
		} else if (state.requiresLegacyAirMigration()) {
			state = state.reconcileLegacyAir(stack, fingerprints, layer -> bandHasOnlyAir(column, layer));
		} else {
			state = state.reconcile(stack, fingerprints);
		}
		// The ledger is set again because reconciling may return a new state object.
		access.mc3$setBandGenerationState(state);
		return state;
	}

	private static boolean hasWindowedSlot(LevelChunk column, Layer layer) {
		// The band's cube Ys are clipped to the column's section range.
		int minY = Math.max(layer.minCubeY(), column.getMinSectionY());
		int maxY = Math.min(layer.maxCubeY(), column.getMaxSectionY());
		for (int y = minY; y <= maxY; y++) {
			if (CanonicalChunkSections.isWindowedPlaceholder(column.getSection(column.getSectionIndexFromSectionY(y)))) {
				return true;
			}
		}
		return false;
	}

	private static boolean bandHasOnlyAir(LevelChunk column, Layer layer) {
		int minY = Math.max(layer.minCubeY(), column.getMinSectionY());
		int maxY = Math.min(layer.maxCubeY(), column.getMaxSectionY());
		for (int y = minY; y <= maxY; y++) {
			LevelChunkSection section = column.getSection(column.getSectionIndexFromSectionY(y));
			// A windowed placeholder counts as holding blocks, so such a band is never treated as
			// empty.
			if (CanonicalChunkSections.isWindowedPlaceholder(section) || !section.hasOnlyAir()) {
				return false;
			}
		}
		return true;
	}

	/** The band's cubes through the carvers, in aligned batches, off the server thread. */
	private CompletableFuture<List<LayeredChunkGenerator.GeneratedNoiseCube>> terrain(int chunkX, int chunkZ, Layer layer) {
		long seed = level.getSeed();
		List<CompletableFuture<List<LayeredChunkGenerator.GeneratedNoiseCube>>> batches = new ArrayList<>();
		// Batches start at a batch-aligned Y at or below the band, so the first batch can hold
		// cubes outside the band; those are filtered out below.
		for (int batchY = LayeredChunkGenerator.terrainBatchMinCubeY(layer.minCubeY()); batchY <= layer.maxCubeY();
				batchY += LayeredChunkGenerator.TERRAIN_BATCH_CUBES) {
			batches.add(generator.fillCubeBatchThroughCarvers(Blender.empty(), level.getChunkSource().randomState(),
					level.structureManager(), CubePos.of(chunkX, batchY, chunkZ), BiomeManager.obfuscateSeed(seed), seed));
		}
		return CompletableFuture.allOf(batches.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
			List<LayeredChunkGenerator.GeneratedNoiseCube> cubes = new ArrayList<>();
			for (var batch : batches) {
				// join does not block here, since allOf has completed.
				for (var cube : batch.join()) {
					if (layer.containsCubeY(cube.position().y())) {
						cubes.add(cube);
					}
				}
			}
			return cubes;
		});
	}

	/** The server-thread part of a band: terrain into the column, decoration, ledger, imports. */
	private void finish(LayerGenerationManager.LayerGenerationKey key, int index,
			@Nullable List<LayeredChunkGenerator.GeneratedNoiseCube> cubes, @Nullable Throwable failure) {
		LevelChunk column = level.getChunkSource().getChunkNow(key.chunkX(), key.chunkZ());
		// When the column unloaded, the ledger is not touched and nothing is quarantined.
		if (column == null) {
			throw new IllegalStateException("Column of band " + key + " unloaded before the band finished", failure);
		}
		Layer layer = generator.layers().get(index);
		String fingerprint = fingerprints.get(index);
		BandGenerationState state = reconciledLedger(column);
		try {
			if (failure != null) {
				throw new IllegalStateException("Terrain of band " + key + " failed", failure);
			}
			// The list is empty when the terrain already passed the carvers; the CARVERS step is
			// then neither written nor advanced again.
			if (!cubes.isEmpty()) {
				writeTerrain(column, cubes);
				state.advance(layer, fingerprint, ChunkStatus.CARVERS);
				column.markUnsaved();
			}
			LongSet changed = decorate(column, index, layer, fingerprint);
			state.advance(layer, fingerprint, ChunkStatus.FEATURES);
			column.markUnsaved();
			// The band's own column is always imported, even when decoration changed nothing in
			// it.
			changed.add(ChunkPos.pack(key.chunkX(), key.chunkZ()));
			importIntoResidents(changed, index, layer);
		} catch (RuntimeException bandFailure) {
			// Any runtime failure quarantines the band in this column. The column is marked
			// unsaved only when quarantine reports a change.
			if (state.quarantine(layer, fingerprint)) {
				column.markUnsaved();
			}
			throw new IllegalStateException("Band " + key + " failed and is quarantined in its column", bandFailure);
		}
	}

	/** Fills the column's empty slots; a slot with blocks already holds this cube's terrain or the cube store's. */
	private static void writeTerrain(LevelChunk column, List<LayeredChunkGenerator.GeneratedNoiseCube> cubes) {
		LevelChunkSection[] sections = column.getSections();
		synchronized (column) {
			for (var cube : cubes) {
				int y = cube.position().y();
				// Cubes outside the column's height are skipped.
				if (y < column.getMinSectionY() || y > column.getMaxSectionY()) {
					continue;
				}
				int slot = column.getSectionIndexFromSectionY(y);
				if (!CanonicalChunkSections.isWindowedPlaceholder(sections[slot]) && sections[slot].hasOnlyAir()) {
					// batches are shared while in flight, so the column gets its own copy.
					sections[slot] = cube.section().copy();
					// The new section object replaces the old one, so a sky exposure cache bound
					// to the slot is moved onto it.
					DirectSkyExposureCache.rebindIfPresent(column, sections[slot], y);
				}
			}
		}
	}

	/**
	 * Decorates the band on the level; returns the packed columns whose blocks changed. Writes reach the
	 * column and the loaded neighbours holding the band's terrain, except columns where a slot of the band
	 * is a windowed placeholder (its cube store owns it).
	 */
	private LongSet decorate(LevelChunk column, int index, Layer layer, String fingerprint) {
		ChunkPos pos = column.getPos();
		LongSet writable = new LongOpenHashSet();
		LongSet changed = new LongOpenHashSet();
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				LevelChunk neighbour = level.getChunkSource().getChunkNow(pos.x() + dx, pos.z() + dz);
				BandGenerationState state = neighbour == null ? null
						: ((BandGenerationStateAccess) neighbour).mc3$getBandGenerationState();
				// && binds tighter than ||, so the column itself always counts. A neighbour needs
				// the band past the carvers and not quarantined. A missing neighbour is false, so
				// hasWindowedSlot never gets null.
				boolean hasTerrain = neighbour == column || state != null
						&& state.isOrAfter(layer, fingerprint, ChunkStatus.CARVERS) && !state.isQuarantined(layer, fingerprint);
				if (hasTerrain && !hasWindowedSlot(neighbour, layer)) {
					writable.add(ChunkPos.pack(pos.x() + dx, pos.z() + dz));
				}
			}
		}
		// Only this layer is selected, and writes are limited to the band's Ys and the writable
		// columns while changed columns are recorded. Both scopes close even when decoration
		// throws.
		try (LayeredChunkGenerator.LayerGenerationScope ignored = generator.selectLayers(new int[] {index});
				BandGenerationMutationGuard.Scope access = BandGenerationMutationGuard.enterCompatibilityLevelAccess(
						layer.minY(), layer.maxY(), writable, changed)) {
			generator.applyBiomeDecoration(level, column, level.structureManager());
		}
		return changed;
	}

	/** Imports the band into the changed columns' resident cubes; cubes being read from the store import once loaded. */
	private void importIntoResidents(LongSet columns, int index, Layer layer) {
		LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
		if (repository == null) {
			return;
		}
		for (long packed : columns) {
			// Every cube Y of the band is checked in each changed column.
			for (int y = layer.minCubeY(); y <= layer.maxCubeY(); y++) {
				CubePos cube = CubePos.of(ChunkPos.getX(packed), y, ChunkPos.getZ(packed));
				ResidentCube resident = repository.getIfLoaded(cube).orElse(null);
				if (resident != null) {
					importBand(repository, cube, resident, layer);
				} else if (repository.inFlightCube(cube) != null && repository.isPersistedOnDisk(cube)) {
					// a stored cube being read misses the band; a cube still to be sliced takes it from the column.
					pendingImports.computeIfAbsent(cube, ignored -> new TreeSet<>()).add(index);
				}
			}
		}
	}

	private void importBand(LevelCubeRepository repository, CubePos cube, ResidentCube resident, Layer layer) {
		LevelChunk column = level.getChunkSource().getChunkNow(cube.x(), cube.z());
		// Nothing is imported when the column has unloaded or the cube lies outside the band.
		if (column == null || !layer.containsCubeY(cube.y())) {
			return;
		}
		LevelChunkSection slice = column.getSection(column.getSectionIndexFromSectionY(cube.y()));
		// The writable block Ys are made cube-local: min block Y 64 with writable 70 to 79 gives 6
		// to 15.
		DecorationSliceImport result = DeferredLayerSlices.importSlice(resident, slice,
				layer.minWritableY(cube.y()) - cube.minBlockY(), layer.maxWritableY(cube.y()) - cube.minBlockY());
		// Only a changed cube is saved and sent again, and only to players who already received
		// it.
		if (result.changed()) {
			repository.save(resident);
			for (ServerPlayer player : level.players()) {
				if (CubeTracker.sender(player).hasSent(cube)) {
					CubeTracker.resendCubesMissingOnClient(player, List.of(cube));
				}
			}
		}
	}
}
