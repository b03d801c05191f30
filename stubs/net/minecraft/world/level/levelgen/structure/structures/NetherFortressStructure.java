// Stand-in for Minecraft (NetherFortressStructure): the nether fortress; finds no start here.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.structure.Structure;

/** The nether fortress and the mobs spawning in it; the stand-in generates no fortress and lists no mobs. */
public class NetherFortressStructure extends Structure {
	public static final WeightedList<MobSpawnSettings.SpawnerData> FORTRESS_ENEMIES = WeightedList.of();

	public NetherFortressStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		// Never a start, unlike Minecraft's fortress.
		return Optional.empty();
	}
}
