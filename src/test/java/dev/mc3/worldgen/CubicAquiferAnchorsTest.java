package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CubicAquiferAnchorsTest {
    @Test
    void widePackingStartsJustPastEitherPackedEdge() {
        // The vanilla overworld span, -64 with height 384, fits the packed form.
        assertFalse(CubicAquiferAnchors.needsWidePacking(-64, 384));
        // Lowest anchor -2040 still fits; one block lower it drops to -2052.
        assertFalse(CubicAquiferAnchors.needsWidePacking(-2029, 16));
        assertTrue(CubicAquiferAnchors.needsWidePacking(-2030, 16));
        // Highest anchor 2028 + 8 fits; one block taller it reaches 2040 + 8.
        assertFalse(CubicAquiferAnchors.needsWidePacking(0, 2026));
        assertTrue(CubicAquiferAnchors.needsWidePacking(0, 2027));
    }
}
