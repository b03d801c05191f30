/*
 * Checks the plain rules used by the Voxy integration: which section Y values fit, how a top-level
 * Y is clamped, and when an ingest may go ahead given its light layers.
 */
package dev.mc3.compat.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The section-Y range Voxy accepts and the light layer an ingest waits for. */
class VoxyRulesTest {
	@Test
	void sectionYLimitedToSignedByte() {
		// Accepted section Y values run from -128 to 127, the signed byte range.
		assertTrue(VoxySectionYBounds.isSectionYInRange(-128));
		assertTrue(VoxySectionYBounds.isSectionYInRange(127));
		assertFalse(VoxySectionYBounds.isSectionYInRange(-129));
		assertFalse(VoxySectionYBounds.isSectionYInRange(128));
		// clampTopLevelY limits its value to -8..7 and passes 3 through unchanged.
		assertEquals(-8, VoxySectionYBounds.clampTopLevelY(-100));
		assertEquals(7, VoxySectionYBounds.clampTopLevelY(100));
		assertEquals(3, VoxySectionYBounds.clampTopLevelY(3));
	}

	@Test
	void ingestWaitsForTheDimensionsLightLayer() {
		// In these four cases the result follows the second argument when the first is true, and
		// the third when it is false.
		assertTrue(VoxyLightPolicy.shouldIngest(true, true, false));
		assertFalse(VoxyLightPolicy.shouldIngest(true, false, true));
		assertTrue(VoxyLightPolicy.shouldIngest(false, false, true));
		assertFalse(VoxyLightPolicy.shouldIngest(false, true, false));
	}
}
