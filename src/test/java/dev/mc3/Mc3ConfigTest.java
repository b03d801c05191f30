/*
 * Checks how Mc3Config.decode picks a generation mode from JSON: the legacy unifiedGeneration
 * flag, an explicit generationMode string, and an unknown one.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class Mc3ConfigTest {
	private static Mc3Config decode(final String json) {
		// Decodes straight from a JSON string, with no config file involved.
		return Mc3Config.decode(JsonParser.parseString(json).getAsJsonObject());
	}

	@Test
	void legacyUnifiedFlagMigratesToAGenerationMode() {
		// A true legacy flag maps to unified mode, a false one to deferred band, and other fields
		// are still read.
		assertEquals(Mc3Config.MODE_UNIFIED, decode("{\"unifiedGeneration\": true, \"voxyViewDistance\": 9}").generationMode());
		assertEquals(9, decode("{\"unifiedGeneration\": true, \"voxyViewDistance\": 9}").voxyViewDistance);
		assertEquals(Mc3Config.MODE_DEFERRED_BAND, decode("{\"unifiedGeneration\": false}").generationMode());
		// An explicit mode wins over the legacy flag; an unknown one reads as per_cube.
		assertEquals(Mc3Config.MODE_PER_CUBE, decode("{\"generationMode\": \"per_cube\", \"unifiedGeneration\": true}").generationMode());
		assertEquals(Mc3Config.MODE_PER_CUBE, decode("{\"generationMode\": \"sideways\"}").generationMode());
	}
}
