// Stand-in for Minecraft (server chunk cache): a server level's chunk source, its generator and its chunk map.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the columns that tickets hold at the full level loaded: each is generated on the server thread, through the
 * generator's column steps (biomes, noise, surface, carvers, then decoration once loaded), when a tick first finds it
 * held, and dropped unsaved when no ticket holds it any more. Timed tickets lapse after their type's timeout.
 */
public class ServerChunkCache extends ChunkSource {
	private static final int FULL_LEVEL = ChunkLevel.byStatus(FullChunkStatus.FULL);

	public final ChunkMap chunkMap;
	private final ServerLevel level;
	private final ChunkGenerator generator;
	private final RandomState randomState;
	private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
	private @Nullable ChunkGeneratorStructureState generatorState;
	/** Per packed column, its tickets with the game time each lapses after. */
	private final Map<Long, Map<Ticket, Long>> tickets = new HashMap<>();
	private final Map<Long, LevelChunk> loaded = new HashMap<>();

	public ServerChunkCache(final ServerLevel level, final ChunkGenerator generator, final RandomState randomState) {
		this.level = level;
		this.chunkMap = new ChunkMap(level);
		this.generator = generator;
		this.randomState = randomState;
	}

	@Override
	public @Nullable LevelChunk getChunkNow(final int chunkX, final int chunkZ) {
		return this.loaded.get(ChunkPos.pack(chunkX, chunkZ));
	}

	/** Drops the lapsed tickets and the columns no ticket holds full, then loads the newly held columns. */
	public void tick(final BooleanSupplier hasTimeLeft, final boolean tickChunks) {
		final long now = this.level.getGameTime();
		this.tickets.values().forEach(held -> held.values().removeIf(lapses -> lapses < now));
		this.tickets.values().removeIf(Map::isEmpty);
		final Set<Long> full = new LinkedHashSet<>();
		this.tickets.forEach((packed, held) -> {
			final int radius = FULL_LEVEL - held.keySet().stream().mapToInt(Ticket::ticketLevel).min().orElseThrow();
			for (int dx = -radius; dx <= radius; dx++) {
				for (int dz = -radius; dz <= radius; dz++) {
					full.add(ChunkPos.pack(ChunkPos.getX(packed) + dx, ChunkPos.getZ(packed) + dz));
				}
			}
		});
		this.loaded.keySet().retainAll(full);
		for (final long packed : full) {
			if (!this.loaded.containsKey(packed)) {
				this.generate(ChunkPos.unpack(packed));
			}
		}
	}

	private void generate(final ChunkPos pos) {
		final LevelChunk column = new LevelChunk(this.level, pos);
		final WorldGenRegion region = new WorldGenRegion(this.level, column);
		final StructureManager structures = this.level.structureManager();
		// the generator binds its seed state when its structure state is made, as the chunk map does on creation.
		this.getGeneratorState();
		this.generator.createBiomes(this.randomState, Blender.empty(), structures, column).join();
		this.generator.fillFromNoise(Blender.of(region), this.randomState, structures, column).join();
		this.generator.buildSurface(region, structures, this.randomState, column);
		this.generator.applyCarvers(region, this.level.getSeed(), this.randomState,
				new BiomeManager(region, BiomeManager.obfuscateSeed(this.level.getSeed())), structures, column);
		this.loaded.put(pos.pack(), column);
		this.generator.applyBiomeDecoration(this.level, column, structures);
	}

	public ChunkGenerator getGenerator() {
		return this.generator;
	}

	/** The generator's noises bound to the world seed. */
	public RandomState randomState() {
		return this.randomState;
	}

	/** The structure sets the generator places, bound to the level's seed; made on first use. */
	public ChunkGeneratorStructureState getGeneratorState() {
		if (this.generatorState == null) {
			this.generatorState = this.generator.createState(
					this.level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), this.randomState, this.level.getSeed());
		}
		return this.generatorState;
	}

	public ThreadedLevelLightEngine getLightEngine() {
		return this.lightEngine;
	}

	/** Whether the column at this packed position ticks; the stand-in ticks no column. */
	public boolean isPositionTicking(final long packedColumn) {
		return false;
	}

	public void blockChanged(final BlockPos pos) {
	}

	public void onSectionEmptinessChanged(final int sectionX, final int sectionY, final int sectionZ, final boolean empty) {
	}

	/** Holds the column full, and the columns within {@code radius} of it. */
	public void addTicketWithRadius(final TicketType type, final ChunkPos pos, final int radius) {
		this.addTicket(new Ticket(type, FULL_LEVEL - radius), pos);
	}

	public void removeTicketWithRadius(final TicketType type, final ChunkPos pos, final int radius) {
		final Map<Ticket, Long> held = this.tickets.get(pos.pack());
		if (held != null) {
			held.remove(new Ticket(type, FULL_LEVEL - radius));
		}
	}

	/** Adds the ticket, or renews it when the column already holds it. */
	public void addTicket(final Ticket ticket, final ChunkPos pos) {
		final long timeout = ticket.type().timeout();
		this.tickets.computeIfAbsent(pos.pack(), ignored -> new HashMap<>())
				.put(ticket, timeout == 0L ? Long.MAX_VALUE : this.level.getGameTime() + timeout);
	}
}
