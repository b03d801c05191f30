// Stand-in for Minecraft (server chunk cache): a server level's chunk source, its generator and its chunk map.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

import org.jspecify.annotations.Nullable;

/** Loads no column chunks and keeps no tickets: cubic levels keep their blocks in cubes. */
public class ServerChunkCache extends ChunkSource {
	public final ChunkMap chunkMap;
	private final ServerLevel level;
	private final ChunkGenerator generator;
	private final RandomState randomState;
	private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
	private @Nullable ChunkGeneratorStructureState generatorState;

	public ServerChunkCache(final ServerLevel level, final ChunkGenerator generator, final RandomState randomState) {
		this.level = level;
		this.chunkMap = new ChunkMap(level);
		this.generator = generator;
		this.randomState = randomState;
	}

	@Override
	public @Nullable LevelChunk getChunkNow(final int chunkX, final int chunkZ) {
		return null;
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

	/** Whether the column at this packed position ticks; none is loaded here. */
	public boolean isPositionTicking(final long packedColumn) {
		return false;
	}

	public void blockChanged(final BlockPos pos) {
	}

	public void onSectionEmptinessChanged(final int sectionX, final int sectionY, final int sectionZ, final boolean empty) {
	}

	public void addTicketWithRadius(final TicketType type, final ChunkPos pos, final int radius) {
	}

	public void removeTicketWithRadius(final TicketType type, final ChunkPos pos, final int radius) {
	}

	public void addTicket(final Ticket ticket, final ChunkPos pos) {
	}
}
