/*
 * Checks that the layer rules codec rejects a zero biome spread factor, a feature attempt count
 * over 64 and a negative spawn weight, each with its exact error message.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class LayerRulesTest {
    @Test
    void outOfRangeRulesAreRefused() {
        assertRefused("{\"biome_spread\":{\"vertical\":0}}",
                "Biome spread factor must be finite and greater than zero, got 0.0");
        assertRefused("{\"features\":{\"attempts\":{\"minecraft:ore_iron\":64.5}}}",
                "Entry minecraft:ore_iron: Value 64.5 outside of range [0.0:64.0]");
        assertRefused("{\"spawning\":{\"weights\":{\"minecraft:zombie\":-1}}}",
                "Entry minecraft:zombie: Value -1.0 outside of range [0.0:1.7976931348623157E308]");
    }

    /**
     * orElseThrow fails the test if parsing succeeded, so the message comparison runs only on a
     * refused input.
     */
    static void assertRefused(String json, String message) {
        var result = LayerRules.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
        assertEquals(message, result.errorMessage().orElseThrow());
    }
}
