/*
 * Checks the per-layer generation ledger, whose entries are keyed by layer and fingerprint:
 * advancing and quarantining entries, writing the ledger into a chunk tag and reading it back, and
 * reading stored versions 1 and 3. The fingerprint list runs in the same order as the layer list,
 * which is how forLayers and reconcileLegacyAir pair them up.
 */
package dev.mc3.worldgen.band;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.worldgen.Layer;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;

class BandGenerationStateTest {
    /**
     * Two adjacent bands, 0..63 and 64..127; the fifth argument is true for LOW only.
     */
    static final Layer LOW = new Layer(0, 63, null, null, true);
    static final Layer HIGH = new Layer(64, 127, null, null, false);
    static final List<Layer> LAYERS = List.of(LOW, HIGH);
    static final List<String> FINGERPRINTS = List.of("v2:low", "v2:high");

    @Test
    void ledgerSurvivesAChunkTagRoundTrip() {
        // Every band starts at BIOMES with its listed fingerprint.
        BandGenerationState state = BandGenerationState.forLayers(LAYERS, FINGERPRINTS, ChunkStatus.BIOMES);
        // Advance returns true when the given fingerprint matches the stored one and false for a
        // changed one; quarantine with the current fingerprint returns true.
        assertTrue(state.advance(LOW, "v2:low", ChunkStatus.FEATURES));
        assertFalse(state.advance(HIGH, "v2:changed", ChunkStatus.FULL));
        assertTrue(state.quarantine(HIGH, "v2:high"));
        CompoundTag tag = new CompoundTag();
        state.writeToChunkTag(tag);

        BandGenerationState read = BandGenerationState.readFromChunkTag(tag);
        assertEquals(state.entries(), read.entries());
        // A tag with no ledger root reads as null, not as an empty ledger.
        assertNull(BandGenerationState.readFromChunkTag(new CompoundTag()));

        // Rewriting the version to 3 yields a ledger with no entries, and a status query on it
        // still answers FULL.
        tag.getCompound(BandGenerationState.ROOT_TAG).orElseThrow().putInt("version", 3);
        BandGenerationState unknownVersion = BandGenerationState.readFromChunkTag(tag);
        assertEquals(List.of(), unknownVersion.entries());
        assertEquals(ChunkStatus.FULL, unknownVersion.status(LOW, "v2:low"));
    }

    @Test
    void versionOneLedgerMarksItsAirOnlyFullBandsEmpty() {
        CompoundTag tag = new CompoundTag();
        // Writes an all-FULL ledger, then relabels it as version 1.
        BandGenerationState.forLayers(LAYERS, FINGERPRINTS, ChunkStatus.FULL).writeToChunkTag(tag);
        tag.getCompound(BandGenerationState.ROOT_TAG).orElseThrow().putInt("version", 1);

        BandGenerationState legacy = BandGenerationState.readFromChunkTag(tag);
        assertTrue(legacy.requiresLegacyAirMigration());
        // The predicate marks which layers held only air: LOW matches and becomes EMPTY, while
        // HIGH keeps FULL.
        BandGenerationState migrated = legacy.reconcileLegacyAir(LAYERS, FINGERPRINTS, layer -> layer == LOW);

        assertFalse(migrated.requiresLegacyAirMigration());
        assertEquals(ChunkStatus.EMPTY, migrated.status(LOW, "v2:low"));
        assertEquals(ChunkStatus.FULL, migrated.status(HIGH, "v2:high"));
    }
}
