/*
 * Runs the layered chunk generator over small hand-built registries: a stone layer with overworld
 * settings and a translated glowstone layer using mc3:glow, with a gap between them. Tests
 * generate four-cube batches and check which layer each cube belongs to, and check repeat tiling
 * of a native band. They also cover the bundled cubic preset, the promotion of mod-pack
 * registrations to stable, per-layer mob, spawn-height and fortress rules, and column filling
 * limited to selected layers. Stacks are written as JSON and decoded through the layer stack
 * codec, so every test also passes its validation.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.Lifecycle;

import dev.mc3.api.cube.CubePos;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.junit.jupiter.api.Test;

class LayeredChunkGeneratorTest {
    /**
     * Key for the glowstone test settings, which the stack JSON names as mc3:glow.
     */
    static final ResourceKey<NoiseGeneratorSettings> GLOW =
            ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.fromNamespaceAndPath("mc3", "glow"));
    static final BlockState STONE = Blocks.STONE.defaultBlockState();
    static final BlockState GLOWSTONE = Blocks.GLOWSTONE.defaultBlockState();
    /**
     * Never finds a generation point, so it serves only as a registered id that a layer's
     * structure rules can exclude.
     */
    static final Structure FORTRESS = new Structure(new Structure.StructureSettings(HolderSet.direct(List.of()),
            GenerationStep.Decoration.RAW_GENERATION)) {
        @Override
        protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
            return Optional.empty();
        }
    };
    static final RegistryAccess REGISTRIES = registries();
    static final RegistryOps<JsonElement> OPS = REGISTRIES.createSerializationContext(JsonOps.INSTANCE);
    /**
     * Structure manager whose one overridden member, registryAccess, returns REGISTRIES; its other
     * constructor arguments are null.
     */
    static final StructureManager STRUCTURES = new StructureManager(null, new WorldOptions(0L, false), null) {
        @Override
        public RegistryAccess registryAccess() {
            return REGISTRIES;
        }
    };

    /** Overworld settings (stone below Y 128) and mc3:glow (glowstone over native 0..63 of a 128 band). */
    static RegistryAccess registries() {
        var noise = new MappedRegistry<NoiseGeneratorSettings>(Registries.NOISE_SETTINGS);
        noise.register(NoiseGeneratorSettings.OVERWORLD, new NoiseGeneratorSettings(new NoiseSettings(-64, 384)));
        noise.register(GLOW, new NoiseGeneratorSettings(new NoiseSettings(0, 128), GLOWSTONE, Blocks.WATER.defaultBlockState(),
                new SurfaceRules.RuleSource() { }, 32, false));
        var biomes = new MappedRegistry<Biome>(Registries.BIOME);
        Stream.of(Biomes.THE_END, Biomes.END_HIGHLANDS, Biomes.END_MIDLANDS, Biomes.SMALL_END_ISLANDS, Biomes.END_BARRENS)
                .forEach(key -> biomes.register(key, new Biome()));
        var presets = new MappedRegistry<MultiNoiseBiomeSourceParameterList>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        presets.register(MultiNoiseBiomeSourceParameterLists.OVERWORLD,
                new MultiNoiseBiomeSourceParameterList(List.of(biomes.getOrThrow(Biomes.THE_END))));
        var noises = new MappedRegistry<NormalNoise.NoiseParameters>(Registries.NOISE);
        var structures = new MappedRegistry<Structure>(Registries.STRUCTURE);
        structures.register(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("fortress")), FORTRESS);
        Map<ResourceKey<?>, Registry<?>> byKey = Map.of(noise.key(), noise, biomes.key(), biomes, presets.key(), presets,
                noises.key(), noises, structures.key(), structures);
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                // Any key outside the five registries in byKey yields an empty Optional; the cast
                // matches because each registry is stored under its own key.
                return Optional.ofNullable((Registry<E>) byKey.get(key));
            }
        };
    }

    static LayeredChunkGenerator generator(String layers) {
        // Throws IllegalArgumentException when the stack JSON fails validation.
        return new LayeredChunkGenerator(Layer.STACK_CODEC.parse(OPS, JsonParser.parseString(layers))
                .getOrThrow(IllegalArgumentException::new));
    }

    static String layer(int minY, int maxY, String settings, String extra) {
        return "{\"min_y\":" + minY + ",\"max_y\":" + maxY + ",\"settings\":\"" + settings
                + "\",\"biome_source\":{\"type\":\"minecraft:the_end\"}" + extra + "}";
    }

    static List<LayeredChunkGenerator.GeneratedNoiseCube> batch(LayeredChunkGenerator generator, int cubeY) {
        RandomState random = RandomState.create(NoiseGeneratorSettings.dummy(), REGISTRIES.lookupOrThrow(Registries.NOISE), 0L);
        // Fills the whole terrain batch containing cubeY at x = z = 0 and waits for it; the result
        // has one entry per cube in the batch, lowest first.
        return generator.fillCubeBatchThroughCarvers(Blender.empty(), random, STRUCTURES, CubePos.of(0, cubeY, 0), 0L, 0L).join();
    }

    @Test
    void eachCubeHoldsItsOwningLayersBlocksAndGapsAreAir() {
        var generator = generator("[" + layer(-64, 319, "minecraft:overworld", ",\"vertical_mode\":\"absolute\"") + ","
                + layer(400, 527, "mc3:glow", ",\"vertical_mode\":\"translated\"") + "]");

        var low = batch(generator, 1);
        // Cube 1 falls in the batch of cubes 0 to 3; cube 0 spans blocks 0 to 15, inside the stone
        // layer.
        assertEquals(List.of(0, 1, 2, 3), low.stream().map(cube -> cube.position().y()).toList());
        assertSame(STONE, low.get(0).section().getBlockState(3, 0, 3));
        assertEquals(0, low.get(0).layerIndex());

        // Cube 21 spans blocks 336 to 351, between the layers' 319 and 400, so it has layer index
        // -1 and holds only air.
        var gap = batch(generator, 21).get(1);
        assertEquals(-1, gap.layerIndex());
        assertTrue(gap.section().hasOnlyAir());

        var high = batch(generator, 25);
        // Cube 25 starts at block 400, the glow layer's min_y, so it holds glowstone; cube 24
        // (blocks 384 to 399) is still in the gap.
        assertSame(GLOWSTONE, high.get(1).section().getBlockState(3, 0, 3));
        assertEquals(1, high.get(1).layerIndex());
        assertTrue(high.get(0).section().hasOnlyAir());
    }

    @Test
    void repeatTilesTheNativeBand() {
        var generator = generator("[" + layer(256, 767, "mc3:glow",
                ",\"vertical_mode\":\"translated\",\"vertical_extension\":\"repeat\"") + "]");

        // Cube 16 starts at block 256, native 0, so it holds glowstone; cube 20 is native 64, past
        // the glowstone; cube 24 at 384 is native 128, which repeat wraps to 0; cube 28 wraps to
        // 64 again.
        assertSame(GLOWSTONE, batch(generator, 16).get(0).section().getBlockState(0, 0, 0));
        assertTrue(batch(generator, 20).get(0).section().hasOnlyAir());
        assertSame(GLOWSTONE, batch(generator, 24).get(0).section().getBlockState(0, 0, 0));
        assertTrue(batch(generator, 28).get(0).section().hasOnlyAir());
    }

    @Test
    void cubicWorldPresetDecodesItsOverworldThroughTheLayeredCodec() throws Exception {
        JsonElement preset;
        // getResourceAsStream returns null when the preset is not on the classpath, which makes
        // the reader constructor throw.
        try (var reader = new InputStreamReader(
                LayeredChunkGeneratorTest.class.getResourceAsStream("/data/mc3/worldgen/world_preset/cubic.json"),
                StandardCharsets.UTF_8)) {
            preset = JsonParser.parseReader(reader);
        }
        // Only the overworld generator object is decoded, through the MapCodec turned into a full
        // codec, so the preset's type id and the layered codec must agree.
        JsonElement overworld = preset.getAsJsonObject().getAsJsonObject("dimensions")
                .getAsJsonObject("minecraft:overworld").get("generator");

        assertEquals(Mc3Worldgen.LAYERED_ID.toString(), overworld.getAsJsonObject().get("type").getAsString());
        var layered = LayeredChunkGenerator.CODEC.codec().parse(OPS, overworld).getOrThrow(IllegalArgumentException::new);
        assertEquals(-64, layered.layers().getFirst().minY());
        assertEquals(319, layered.layers().getFirst().maxY());
        assertEquals(0, layered.primaryLayerIndex());
    }

    @Test
    void experimentalMc3WorldgenFromTheFabricModPackBecomesStable() {
        // For the mc3:glow key, an experimental registration from the fabric pack with id mc3
        // comes back with a stable lifecycle.
        var fromModPack = new RegistrationInfo(Optional.of(new KnownPack("fabric", "mc3", "1.0.0")), Lifecycle.experimental());
        assertSame(Lifecycle.stable(), Mc3WorldgenStability.promoteOwnedRegistration(GLOW, fromModPack).lifecycle());
        var fromOtherPack = new RegistrationInfo(Optional.of(new KnownPack("fabric", "other", "1.0.0")), Lifecycle.experimental());
        // A pack with another id leaves the registration untouched: the very same instance comes
        // back.
        assertSame(fromOtherPack, Mc3WorldgenStability.promoteOwnedRegistration(GLOW, fromOtherPack));
    }

    @Test
    void layerSpawningRulesFilterWeighAndAddMobs() {
        // Registers the two mob types under their ids only when getKey finds no id for them, so a
        // type is never registered twice.
        for (var type : List.of(EntityTypes.RAVAGER, EntityTypes.SKELETON_HORSE)) {
            if (EntityType.getKey(type) == null) {
                Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(
                        type == EntityTypes.RAVAGER ? "ravager" : "skeleton_horse"), type);
            }
        }
        // Layer 0 drops skeleton horses, scales ravager weight by 2.5 and excludes
        // minecraft:fortress; layer 1 discards the biome's own mobs and adds monster ravagers of
        // weight 7 in groups of 1 to 2.
        var generator = generator("[" + layer(-64, 319, "minecraft:overworld", ",\"rules\":{\"spawning\":{\"exclude\":"
                + "[\"minecraft:skeleton_horse\"],\"weights\":{\"minecraft:ravager\":2.5}},\"structures\":{\"exclude\":"
                + "[\"minecraft:fortress\"]}}") + "," + layer(400, 527, "mc3:glow", ",\"vertical_mode\":\"translated\","
                + "\"rules\":{\"spawning\":{\"original_mobs\":false,\"additions\":[{\"category\":\"monster\","
                + "\"entity_type\":\"minecraft:ravager\",\"weight\":7,\"min_count\":1,\"max_count\":2}]}}") + "]");
        var ravager = new SpawnerData(EntityTypes.RAVAGER, 1, 1);
        WeightedList<SpawnerData> mobs = WeightedList.<SpawnerData>builder().add(ravager, 10)
                .add(new SpawnerData(EntityTypes.SKELETON_HORSE, 1, 1), 5).build();

        // At y 10 (layer 0) only the ravager is left, weighted 10 × 2.5 = 25.
        var low = generator.filterLayerMobsAt(mobs, MobCategory.MONSTER, new BlockPos(0, 10, 0)).unwrap();
        assertEquals(1, low.size());
        assertEquals(ravager, low.getFirst().value());
        assertEquals(25, low.getFirst().weight());
        // At y 450 (layer 1) only the addition remains, with its own counts and weight.
        var high = generator.filterLayerMobsAt(mobs, MobCategory.MONSTER, new BlockPos(0, 450, 0)).unwrap();
        assertEquals(List.of(new SpawnerData(EntityTypes.RAVAGER, 1, 2)), high.stream().map(entry -> entry.value()).toList());
        assertEquals(7, high.getFirst().weight());
        // The addition is a monster, so the creature list at y 450 is empty; y 350 lies in the gap
        // between the layers, where the monster list is empty too.
        assertTrue(generator.filterLayerMobsAt(mobs, MobCategory.CREATURE, new BlockPos(0, 450, 0)).unwrap().isEmpty());
        assertTrue(generator.filterLayerMobsAt(mobs, MobCategory.MONSTER, new BlockPos(0, 350, 0)).unwrap().isEmpty());

        // A search top of 1000 is lowered to 319, layer 0's max_y, while 100 is already below it
        // and passes through.
        assertEquals(319, generator.capSpawnSearchTop(1000));
        assertEquals(100, generator.capSpawnSearchTop(100));
        // Fills one batch before the fortress checks: fortress spawns are refused at y 10, where
        // layer 0 excludes minecraft:fortress, allowed at 450 in layer 1, and refused at 350 in
        // the gap.
        batch(generator, 0);
        assertFalse(generator.allowsNetherFortressSpawnsAt(10, FORTRESS));
        assertTrue(generator.allowsNetherFortressSpawnsAt(450, FORTRESS));
        assertFalse(generator.allowsNetherFortressSpawnsAt(350, FORTRESS));
    }

    @Test
    void cubesMapToLayersAndBatchesAtTheirEdges() {
        var generator = generator("[" + layer(-64, 319, "minecraft:overworld", "") + ","
                + layer(320, 447, "mc3:glow", ",\"vertical_mode\":\"translated\"") + "]");
        // Cube 19 spans blocks 304 to 319, the top of layer 0, and cube 20 starts at 320, the
        // bottom of layer 1. Cube 28 (from 448) lies above 447 and cube -5 (-80 to -65) below -64,
        // so neither has a layer.
        assertEquals(List.of(0), generator.layerIndicesForCube(CubePos.of(0, 19, 0)));
        assertEquals(List.of(1), generator.layerIndicesForCube(CubePos.of(0, 20, 0)));
        assertEquals(List.of(), generator.layerIndicesForCube(CubePos.of(0, 28, 0)));
        assertEquals(List.of(), generator.layerIndicesForCube(CubePos.of(0, -5, 0)));
        // Batch starts round down to a multiple of four toward negative infinity: -1 goes to -4,
        // not 0, and 7 goes to 4.
        assertEquals(-4, LayeredChunkGenerator.terrainBatchMinCubeY(-1));
        assertEquals(-4, LayeredChunkGenerator.terrainBatchMinCubeY(-4));
        assertEquals(4, LayeredChunkGenerator.terrainBatchMinCubeY(7));
    }

    @Test
    void columnStepFillsOnlyTheSelectedLayers() {
        var generator = generator("[" + layer(-64, 319, "minecraft:overworld", ",\"vertical_mode\":\"absolute\"") + ","
                + layer(400, 527, "mc3:glow", ",\"vertical_mode\":\"translated\"") + "]");
        batch(generator, 0);
        // A minimum of -64 with a height of 592 reaches up to 527, covering both layers in one
        // proto chunk.
        LevelHeightAccessor height = new LevelHeightAccessor() {
            @Override public int getHeight() { return 592; }
            @Override public int getMinY() { return -64; }
        };
        RandomState random = RandomState.create(NoiseGeneratorSettings.dummy(), REGISTRIES.lookupOrThrow(Registries.NOISE), 0L);
        var containers = PalettedContainerFactory.create(REGISTRIES);
        var halo = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, height, containers, null);
        // The primary-only selection lasts until the try block closes; inside it the fill writes
        // stone at y 0 and leaves y 400, in the glow layer, as air.
        try (var ignored = generator.selectLayers(new int[] {generator.primaryLayerIndex()})) {
            generator.fillFromNoise(Blender.empty(), random, STRUCTURES, halo).join();
        }
        assertSame(STONE, halo.getBlockState(new BlockPos(3, 0, 3)));
        assertTrue(halo.getBlockState(new BlockPos(3, 400, 3)).isAir());

        // With the selection closed, a fill covers both layers, so y 400 gets glowstone while y
        // 350, in the gap, stays air.
        var full = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, height, containers, null);
        generator.fillFromNoise(Blender.empty(), random, STRUCTURES, full).join();
        assertSame(GLOWSTONE, full.getBlockState(new BlockPos(3, 400, 3)));
        assertTrue(full.getBlockState(new BlockPos(3, 350, 3)).isAir());
    }
}
