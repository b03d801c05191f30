// Stand-in for Minecraft (Structure): a kind of structure and how it finds its start.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/** A structure: its biomes and step, and where in a column it would start. */
public abstract class Structure {
	private final StructureSettings settings;

	protected Structure(StructureSettings settings) {
		this.settings = settings;
	}

	public HolderSet<Biome> biomes() {
		return this.settings.biomes();
	}

	public GenerationStep.Decoration step() {
		return this.settings.step();
	}

	/** Where the structure would start in the context's column, if anywhere. */
	protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

	/** The generation point, kept only when its biome is allowed. */
	public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
		return this.findGenerationPoint(context).filter(stub -> context.validBiome().test(context.biomeSource().getNoiseBiome(
				stub.position().getX() >> 2, stub.position().getY() >> 2, stub.position().getZ() >> 2, context.randomState().sampler())));
	}

	/** A start at the column: valid with its pieces when a generation point is found, else the invalid start. */
	public StructureStart generate(Holder<Structure> structure, ResourceKey<Level> level, RegistryAccess registryAccess, ChunkGenerator generator,
			BiomeSource biomeSource, RandomState randomState, @Nullable StructureTemplateManager structureTemplateManager, long seed,
			ChunkPos chunkPos, int references, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
		GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState, structureTemplateManager, seed,
				chunkPos, heightAccessor, validBiome);
		return this.findValidGenerationPoint(context)
				.map(stub -> new StructureStart(this, chunkPos, references, stub.pieces()))
				.orElse(StructureStart.INVALID_START);
	}

	/** The biomes and step of a structure. */
	public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
	}

	/** What a structure generates with. */
	public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
			RandomState randomState, @Nullable StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
			LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
	}

	/** A found start position with its pieces. */
	public record GenerationStub(BlockPos position, java.util.List<StructurePiece> pieces) {
	}
}
