/*
 * Tests the layer stack codec against a small registry provider. A valid two-layer stack decodes
 * and encodes back to equal JSON, and each broken stack fails with its own message. A layer's
 * generation fingerprint depends on its decoded values, not on how the JSON was written. The
 * registries hold the overworld and nether noise settings, five end biomes, and a nether preset
 * whose list holds only the_end.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;

import org.junit.jupiter.api.Test;

class LayerTest {
    static final HolderLookup.Provider REGISTRIES = registries();
    /**
     * Serialization ops bound to REGISTRIES, so settings and preset ids in the JSON resolve to the
     * holders registered above.
     */
    static final RegistryOps<JsonElement> OPS = REGISTRIES.createSerializationContext(JsonOps.INSTANCE);

    static HolderLookup.Provider registries() {
        var noise = new MappedRegistry<NoiseGeneratorSettings>(Registries.NOISE_SETTINGS);
        noise.register(NoiseGeneratorSettings.OVERWORLD, new NoiseGeneratorSettings(new NoiseSettings(-64, 384)));
        noise.register(NoiseGeneratorSettings.NETHER, new NoiseGeneratorSettings(new NoiseSettings(0, 128)));
        var biomes = new MappedRegistry<Biome>(Registries.BIOME);
        Stream.of(Biomes.THE_END, Biomes.END_HIGHLANDS, Biomes.END_MIDLANDS, Biomes.SMALL_END_ISLANDS, Biomes.END_BARRENS)
                .forEach(key -> biomes.register(key, new Biome()));
        var presets = new MappedRegistry<MultiNoiseBiomeSourceParameterList>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        presets.register(MultiNoiseBiomeSourceParameterLists.NETHER,
                new MultiNoiseBiomeSourceParameterList(List.of(biomes.getOrThrow(Biomes.THE_END))));
        return HolderLookup.Provider.create(Stream.of(noise, biomes, presets));
    }

    /**
     * Builds one layer object with overworld settings and a the_end biome source; extra is spliced
     * in before the closing brace and must begin with a comma when it is not empty.
     */
    static String layer(int minY, int maxY, String extra) {
        return "{\"min_y\":" + minY + ",\"max_y\":" + maxY
                + ",\"settings\":\"minecraft:overworld\",\"biome_source\":{\"type\":\"minecraft:the_end\"}" + extra + "}";
    }

    static List<Layer> decode(String json) {
        // Turns a codec error into an IllegalArgumentException carrying the error text, which the
        // refusal tests compare against.
        return Layer.STACK_CODEC.parse(OPS, JsonParser.parseString(json)).getOrThrow(IllegalArgumentException::new);
    }

    @Test
    void validStackDecodesAndReencodesToTheSameJson() {
        JsonElement json = JsonParser.parseString("[" + layer(-64, 319, ",\"primary\":true,\"vertical_mode\":\"absolute\"")
                + ",{\"min_y\":320,\"max_y\":703,\"settings\":\"minecraft:nether\",\"biome_source\":"
                + "{\"type\":\"minecraft:multi_noise\",\"preset\":\"minecraft:nether\"},\"vertical_mode\":\"translated\","
                + "\"vertical_extension\":\"repeat\",\"rules\":{\"biome_spread\":{\"horizontal\":2.0},"
                + "\"features\":{\"exclude\":[\"minecraft:ore_coal\"],\"attempts\":{\"minecraft:ore_iron\":3.0}}}}]");
        List<Layer> layers = Layer.STACK_CODEC.parse(OPS, json).getOrThrow(IllegalArgumentException::new);

        assertEquals(320, layers.get(1).shift());
        assertEquals(2.0, layers.get(1).rules().biomeSpread().horizontal());
        // Equality with the input means fields left at their defaults, such as the second layer's
        // absent primary flag, are not written on encode.
        assertEquals(json, Layer.STACK_CODEC.encodeStart(OPS, layers).getOrThrow(IllegalStateException::new));
    }

    @Test
    void invalidStacksAreRefusedWithTheirMessages() {
        // Overlap and descending order are both reported against the second layer's min_y; further
        // down, repeat on a layer with the default vertical mode is refused.
        assertRefused("[" + layer(0, 100, "") + "," + layer(50, 200, "") + "]",
                "Layers must be ascending and non-overlapping (layer starting at 50)");
        assertRefused("[" + layer(100, 200, "") + "," + layer(0, 50, "") + "]",
                "Layers must be ascending and non-overlapping (layer starting at 0)");
        assertRefused("[]", "Layer stack must not be empty");
        assertRefused("[" + layer(0, 100, ",\"primary\":true") + "," + layer(101, 200, ",\"primary\":true") + "]",
                "At most one layer may be marked primary");
        assertRefused("[" + layer(0, 100, ",\"vertical_extension\":\"repeat\"") + "]",
                "Layer vertical_extension repeat requires vertical_mode translated or absolute");
        assertRefused("[" + layer(100, 0, "") + "]", "Layer min_y must not exceed max_y, got 100..0");
    }

    static void assertRefused(String json, String message) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> decode(json)).getMessage());
    }

    @Test
    void fingerprintFollowsTheEncodedLayer() {
        // same differs only in key order and an explicit primary:false, so it gets the same
        // fingerprint; a max_y one block higher or a primary flag changes it.
        Layer layer = decode("[" + layer(0, 100, "") + "]").getFirst();
        Layer same = decode("[{\"biome_source\":{\"type\":\"minecraft:the_end\"},\"settings\":\"minecraft:overworld\","
                + "\"max_y\":100,\"min_y\":0,\"primary\":false}]").getFirst();
        Layer taller = decode("[" + layer(0, 101, "") + "]").getFirst();
        Layer primary = decode("[" + layer(0, 100, ",\"primary\":true") + "]").getFirst();

        assertEquals(layer.generationFingerprint(REGISTRIES), same.generationFingerprint(REGISTRIES));
        assertNotEquals(layer.generationFingerprint(REGISTRIES), taller.generationFingerprint(REGISTRIES));
        assertNotEquals(layer.generationFingerprint(REGISTRIES), primary.generationFingerprint(REGISTRIES));
    }
}
