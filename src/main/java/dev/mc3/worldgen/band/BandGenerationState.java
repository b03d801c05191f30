/*
 * Tracks, per chunk, how far each vertical band of layers has progressed through chunk generation,
 * keyed by the band's inclusive min and max Y, with a per-band fingerprint and quarantine flag. A
 * state is either built fresh from layers or read from a chunk NBT tag, and then reconciled
 * against the current layer list. Reconciling keeps stored progress only where a band's
 * fingerprint still matches, and treats every other band as FULL. Queries and updates compare the
 * caller's fingerprint with the stored one, and an untrusted state answers FULL and refuses every
 * change. Public instance methods synchronize on the state.
 */
package dev.mc3.worldgen.band;

import dev.mc3.Mc3Config;
import dev.mc3.worldgen.Layer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * Instances change in place through quarantine, advance and claimFullAtBlockY, while reconcile and
 * snapshot return new instances and leave this one untouched.
 */
public final class BandGenerationState {
    /**
     * Schema-1 ledgers were written without classifying air-only bands. They are accepted on read
     * and flagged by requiresLegacyAirMigration so reconcileLegacyAir can demote all-air FULL
     * bands to EMPTY.
     */
    private static final int LEGACY_AIR_UNCLASSIFIED_SCHEMA_VERSION = 1;
    /**
     * Version stamped by writeToChunkTag; a stored version other than this or 1 makes the read
     * state untrusted.
     */
    public static final int SCHEMA_VERSION = 2;
    public static final String ROOT_TAG = "mc3_band_generation";
    private static final String VERSION_TAG = "version";
    private static final String BANDS_TAG = "bands";
    private static final String MIN_Y_TAG = "min_y";
    private static final String MAX_Y_TAG = "max_y";
    private static final String FINGERPRINT_TAG = "fingerprint";
    private static final String STATUS_TAG = "status";
    private static final String QUARANTINED_TAG = "quarantined";

    /**
     * Insertion order is layer order for built states and tag order for read ones, and entries,
     * writeToChunkTag and claimFullAtBlockY iterate in that order.
     */
    private final LinkedHashMap<BandKey, BandProgress> progress;
    /**
     * False only for the untrusted() sentinel, whose map is empty; status then falls back to FULL
     * and every mutation is refused.
     */
    private final boolean trusted;
    /**
     * States built or reconciled here carry SCHEMA_VERSION, read states keep the stored version,
     * and the untrusted sentinel carries -1.
     */
    private final int sourceSchemaVersion;

    private BandGenerationState(
        final Map<BandKey, BandProgress> progress,
        final boolean trusted,
        final int sourceSchemaVersion
    ) {
        // Copies the map so the caller's map, or the source state in snapshot, is not shared.
        this.progress = new LinkedHashMap<>(progress);
        this.trusted = trusted;
        this.sourceSchemaVersion = sourceSchemaVersion;
    }

    /**
     * Computes each layer's fingerprint from the registries and delegates, so every band starts at
     * the same status and unquarantined.
     */
    public static BandGenerationState forLayers(
        final List<Layer> layers,
        final HolderLookup.Provider registries,
        final ChunkStatus status
    ) {
        return forLayers(
            layers,
            layers.stream()
                .map(layer -> layer.generationFingerprint(registries))
                .toList(),
            status
        );
    }

    /**
     * Keys come from each layer's Y range, so two layers with the same min and max Y collapse into
     * one entry and the later one wins.
     */
    public static BandGenerationState forLayers(
        final List<Layer> layers,
        final List<String> fingerprints,
        final ChunkStatus status
    ) {
        validateLayout(layers, fingerprints);
        final LinkedHashMap<BandKey, BandProgress> progress =
            new LinkedHashMap<>();
        for (int i = 0; i < layers.size(); i++) {
            progress.put(
                BandKey.of(layers.get(i)),
                new BandProgress(
                    fingerprints.get(i),
                    status,
                    false
                )
            );
        }
        return new BandGenerationState(
            progress,
            true,
            SCHEMA_VERSION
        );
    }

    /**
     * For example, with legacyStatus FULL, a band the predicate reports as all air is recorded as
     * EMPTY and every other band as FULL.
     */
    public static BandGenerationState forLegacyLayers(
        final List<Layer> layers,
        final List<String> fingerprints,
        final ChunkStatus legacyStatus,
        final Predicate<Layer> bandHasOnlyAir
    ) {
        validateLayout(layers, fingerprints);
        Objects.requireNonNull(legacyStatus, "legacyStatus");
        Objects.requireNonNull(bandHasOnlyAir, "bandHasOnlyAir");
        final LinkedHashMap<BandKey, BandProgress> progress =
            new LinkedHashMap<>();
        for (int i = 0; i < layers.size(); i++) {
            final Layer layer = layers.get(i);
            final ChunkStatus status = bandHasOnlyAir.test(layer)
                ? ChunkStatus.EMPTY
                : legacyStatus;
            progress.put(
                BandKey.of(layer),
                new BandProgress(fingerprints.get(i), status, false)
            );
        }
        return new BandGenerationState(
            progress,
            true,
            SCHEMA_VERSION
        );
    }

    /**
     * Delegates entirely to the config's usesDeferredBands flag.
     */
    public static boolean scopesVanillaPipeline(final Mc3Config config) {
        return config.usesDeferredBands();
    }

    /**
     * Computes fingerprints from the registries and reconciles without the legacy air repair.
     */
    public synchronized BandGenerationState reconcile(
        final List<Layer> layers,
        final HolderLookup.Provider registries
    ) {
        return reconcile(
            layers,
            layers.stream()
                .map(layer -> layer.generationFingerprint(registries))
                .toList()
        );
    }

    public synchronized BandGenerationState reconcile(
        final List<Layer> layers,
        final List<String> fingerprints
    ) {
        return reconcile(layers, fingerprints, null);
    }

    /**
     * Behaves like reconcile, but for a schema-1 ledger it also reclassifies eligible FULL bands
     * as EMPTY using the predicate.
     */
    public synchronized BandGenerationState reconcileLegacyAir(
        final List<Layer> layers,
        final List<String> fingerprints,
        final Predicate<Layer> bandHasOnlyAir
    ) {
        Objects.requireNonNull(bandHasOnlyAir, "bandHasOnlyAir");
        return reconcile(layers, fingerprints, bandHasOnlyAir);
    }

    /**
     * True only for a trusted ledger read from schema 1; a reconciled result carries
     * SCHEMA_VERSION, so it reports false.
     */
    public synchronized boolean requiresLegacyAirMigration() {
        return trusted
            && sourceSchemaVersion == LEGACY_AIR_UNCLASSIFIED_SCHEMA_VERSION;
    }

    /**
     * Output order follows the given layers rather than the stored map, and stored bands whose Y
     * range matches no current layer are dropped.
     */
    private BandGenerationState reconcile(
        final List<Layer> layers,
        final List<String> fingerprints,
        final @Nullable Predicate<Layer> legacyBandHasOnlyAir
    ) {
        validateLayout(layers, fingerprints);
        if (!trusted) {
            // An untrusted ledger is rebuilt with every band at FULL.
            return forLayers(layers, fingerprints, ChunkStatus.FULL);
        }
        // The repair runs only when the ledger came from schema 1 and a predicate was supplied,
        // which only reconcileLegacyAir does.
        final boolean repairLegacyAir =
            sourceSchemaVersion == LEGACY_AIR_UNCLASSIFIED_SCHEMA_VERSION
            && legacyBandHasOnlyAir != null;
        final LinkedHashMap<BandKey, BandProgress> reconciled =
            new LinkedHashMap<>();
        for (int i = 0; i < layers.size(); i++) {
            final Layer layer = layers.get(i);
            final BandKey key = BandKey.of(layer);
            final String fingerprint = fingerprints.get(i);
            final BandProgress persisted = progress.get(key);
            // A stored null fingerprint never equals the non-null one that validateLayout
            // guarantees here.
            final boolean exactFingerprint =
                persisted != null
                    && Objects.equals(persisted.fingerprint(), fingerprint);
            // Persisted progress is kept only while this band's fingerprint
            // is unchanged; otherwise the band is treated as FULL.
            ChunkStatus status =
                exactFingerprint ? persisted.status() : ChunkStatus.FULL;
            boolean quarantined =
                exactFingerprint && persisted.quarantined();
            // Example: a schema-1 band stored as FULL with the same fingerprint, not quarantined
            // and reported all air becomes EMPTY. A band stored at an earlier status is left
            // alone, and so is a band that is FULL only through a fingerprint mismatch.
            if (
                repairLegacyAir
                    && exactFingerprint
                    && status == ChunkStatus.FULL
                    && !quarantined
                    && legacyBandHasOnlyAir.test(layer)
            ) {
                status = ChunkStatus.EMPTY;
            }
            reconciled.put(
                key,
                new BandProgress(fingerprint, status, quarantined)
            );
        }
        return new BandGenerationState(
            reconciled,
            true,
            SCHEMA_VERSION
        );
    }

    /**
     * Copy with the same trust and schema version; later advances on this state do not reach it,
     * since the map is copied and its records are immutable.
     */
    public synchronized BandGenerationState snapshot() {
        return new BandGenerationState(
            progress,
            trusted,
            sourceSchemaVersion
        );
    }

    public synchronized ChunkStatus status(
        final Layer layer,
        final HolderLookup.Provider registries
    ) {
        return status(layer, layer.generationFingerprint(registries));
    }

    /**
     * Returns the stored status only for a trusted state whose entry for this Y range has the same
     * fingerprint. A missing band or a mismatch reads as FULL, so unknown bands count as finished.
     */
    public synchronized ChunkStatus status(
        final Layer layer,
        final String fingerprint
    ) {
        final BandProgress persisted = progress.get(BandKey.of(layer));
        return trusted
            && persisted != null
            && Objects.equals(persisted.fingerprint(), fingerprint)
            ? persisted.status()
            : ChunkStatus.FULL;
    }

    public synchronized boolean isOrAfter(
        final Layer layer,
        final HolderLookup.Provider registries,
        final ChunkStatus status
    ) {
        return status(layer, registries).isOrAfter(status);
    }

    /**
     * Since mismatched or unknown bands read as FULL, this is true for any target status on such a
     * band.
     */
    public synchronized boolean isOrAfter(
        final Layer layer,
        final String fingerprint,
        final ChunkStatus status
    ) {
        return status(layer, fingerprint).isOrAfter(status);
    }

    /**
     * Same matching rule as status, but a mismatch yields false instead of FULL.
     */
    public synchronized boolean isQuarantined(
        final Layer layer,
        final String fingerprint
    ) {
        final BandProgress persisted = progress.get(BandKey.of(layer));
        return trusted
            && persisted != null
            && Objects.equals(persisted.fingerprint(), fingerprint)
            && persisted.quarantined();
    }

    /**
     * Sets the flag while keeping fingerprint and status. It returns false when the state is
     * untrusted, the band is missing, the fingerprint differs or the band is already quarantined,
     * so true means this call changed the state.
     */
    public synchronized boolean quarantine(
        final Layer layer,
        final String fingerprint
    ) {
        final BandKey key = BandKey.of(layer);
        final BandProgress previous = progress.get(key);
        if (
            trusted
                && previous != null
                && Objects.equals(previous.fingerprint(), fingerprint)
                && !previous.quarantined()
        ) {
            progress.put(
                key,
                new BandProgress(
                    previous.fingerprint(),
                    previous.status(),
                    true
                )
            );
            return true;
        }
        return false;
    }

    public synchronized boolean advance(
        final Layer layer,
        final HolderLookup.Provider registries,
        final ChunkStatus status
    ) {
        return advance(layer, layer.generationFingerprint(registries), status);
    }

    /**
     * Moves a band strictly forward: an equal or earlier status, a quarantined band or a
     * fingerprint mismatch returns false and changes nothing. The written entry has quarantine
     * false, which matches its previous value because quarantined bands are refused.
     */
    public synchronized boolean advance(
        final Layer layer,
        final String fingerprint,
        final ChunkStatus status
    ) {
        final BandKey key = BandKey.of(layer);
        final BandProgress previous = progress.get(key);
        if (
            trusted
                && previous != null
                && Objects.equals(previous.fingerprint(), fingerprint)
                && !previous.quarantined()
                && status.isAfter(previous.status())
        ) {
            progress.put(
                key,
                new BandProgress(
                    fingerprint,
                    status,
                    false
                )
            );
            return true;
        }
        return false;
    }

    /**
     * Immutable list in map order; it is empty for an untrusted state.
     */
    public synchronized List<BandEntry> entries() {
        final List<BandEntry> entries =
            new ArrayList<>(progress.size());
        progress.forEach(
            (key, value) -> entries.add(new BandEntry(
                key.minY(),
                key.maxY(),
                value.fingerprint(),
                value.status(),
                value.quarantined()
            ))
        );
        return List.copyOf(entries);
    }

    /**
     * Sets the first band in map order that contains blockY in its inclusive range, is
     * unquarantined and is not yet FULL to FULL, and returns its new entry. A repeat call for the
     * same Y then skips that band. No fingerprint is checked here.
     */
    public synchronized @Nullable BandEntry claimFullAtBlockY(final int blockY) {
        if (!trusted) {
            return null;
        }
        for (final Map.Entry<BandKey, BandProgress> entry : progress.entrySet()) {
            final BandKey key = entry.getKey();
            final BandProgress previous = entry.getValue();
            // Example: with bands 0..15 at EMPTY and 16..31 at FULL, blockY 20 matches only the
            // second band, which is already FULL, so null is returned.
            if (
                blockY >= key.minY()
                    && blockY <= key.maxY()
                    && !previous.quarantined()
                    && !previous.status().isOrAfter(ChunkStatus.FULL)
            ) {
                final BandProgress claimed = new BandProgress(
                    previous.fingerprint(),
                    ChunkStatus.FULL,
                    false
                );
                // Replacing the value of an existing key is not a structural change, and the loop
                // returns right after it.
                progress.put(key, claimed);
                return new BandEntry(
                    key.minY(),
                    key.maxY(),
                    claimed.fingerprint(),
                    claimed.status(),
                    claimed.quarantined()
                );
            }
        }
        return null;
    }

    /**
     * Returns null when the chunk has no ledger. Any malformed content yields the untrusted
     * sentinel instead of partial data: an unknown version, a missing or non-compound band,
     * missing min, max or status, an inverted range, an unknown status, a non-boolean quarantine
     * flag or a duplicate Y range.
     */
    public static @Nullable BandGenerationState readFromChunkTag(
        final CompoundTag chunkTag
    ) {
        if (!chunkTag.contains(ROOT_TAG)) {
            return null;
        }
        // A root of the wrong type becomes null and gives version -1, hence untrusted, so root is
        // non-null after the version check.
        final CompoundTag root = chunkTag.getCompound(ROOT_TAG).orElse(null);
        final int schemaVersion =
            root == null ? -1 : root.getIntOr(VERSION_TAG, -1);
        if (
            schemaVersion != LEGACY_AIR_UNCLASSIFIED_SCHEMA_VERSION
                && schemaVersion != SCHEMA_VERSION
        ) {
            return untrusted();
        }
        final ListTag bands =
            root.getListOrEmpty(BANDS_TAG);
        final LinkedHashMap<BandKey, BandProgress> progress =
            new LinkedHashMap<>();
        for (int i = 0; i < bands.size(); i++) {
            final CompoundTag band = bands.getCompound(i).orElse(null);
            if (
                band == null
                    || !band.contains(MIN_Y_TAG)
                    || !band.contains(MAX_Y_TAG)
                    || !band.contains(STATUS_TAG)
            ) {
                return untrusted();
            }
            // Presence was checked above, so these defaults apply only to a value that cannot be
            // read as an int.
            final int minY = band.getIntOr(MIN_Y_TAG, 0);
            final int maxY = band.getIntOr(MAX_Y_TAG, -1);
            if (minY > maxY) {
                return untrusted();
            }
            final ChunkStatus status =
                ChunkStatus.byName(band.getStringOr(STATUS_TAG, ""));
            // An unrecognized status name rejects the whole ledger.
            if (status == null) {
                return untrusted();
            }
            // A missing fingerprint stays null and never matches a current one, so that band later
            // reads as FULL; writeToChunkTag omits the tag again for null.
            final @Nullable String fingerprint = band.contains(FINGERPRINT_TAG)
                ? band.getStringOr(FINGERPRINT_TAG, "")
                : null;
            boolean quarantined = false;
            if (band.contains(QUARANTINED_TAG)) {
                final @Nullable Boolean persistedQuarantine =
                    band.getBoolean(QUARANTINED_TAG)
                        .orElse(null);
                if (persistedQuarantine == null) {
                    return untrusted();
                }
                quarantined = persistedQuarantine;
            }
            // A non-null result from put means the same Y range appeared twice.
            final BandKey key = new BandKey(minY, maxY);
            if (
                progress.put(
                    key,
                    new BandProgress(
                        fingerprint,
                        status,
                        quarantined
                    )
                ) != null
            ) {
                return untrusted();
            }
        }
        // The stored version is kept so requiresLegacyAirMigration can detect schema 1.
        return new BandGenerationState(
            progress,
            true,
            schemaVersion
        );
    }

    /**
     * Stamps SCHEMA_VERSION whatever sourceSchemaVersion is, writes bands in map order and
     * replaces any existing ledger tag.
     */
    public synchronized void writeToChunkTag(final CompoundTag chunkTag) {
        final CompoundTag root = new CompoundTag();
        root.putInt(VERSION_TAG, SCHEMA_VERSION);
        final ListTag bands = new ListTag();
        progress.forEach(
            (key, value) -> {
                final CompoundTag band = new CompoundTag();
                band.putInt(MIN_Y_TAG, key.minY());
                band.putInt(MAX_Y_TAG, key.maxY());
                if (value.fingerprint() != null) {
                    band.putString(
                        FINGERPRINT_TAG,
                        value.fingerprint()
                    );
                }
                band.putString(
                    STATUS_TAG,
                    value.status().getName()
                );
                // The flag is written only when set, and reading treats an absent flag as false.
                if (value.quarantined()) {
                    band.putBoolean(QUARANTINED_TAG, true);
                }
                bands.add(band);
            });
        root.put(BANDS_TAG, bands);
        chunkTag.put(ROOT_TAG, root);
    }

    /**
     * Read-only view of one band; the fingerprint can be null only for a band read from a tag
     * without one.
     */
    public record BandEntry(
        int minY,
        int maxY,
        @Nullable String fingerprint,
        ChunkStatus status,
        boolean quarantined
    ) {
    }

    /**
     * A band's identity is its inclusive Y range alone.
     */
    private record BandKey(int minY, int maxY) {
        private static BandKey of(final Layer layer) {
            return new BandKey(layer.minY(), layer.maxY());
        }
    }

    private record BandProgress(
        @Nullable String fingerprint,
        ChunkStatus status,
        boolean quarantined
    ) {
    }

    /**
     * Sentinel for unreadable ledgers, with no bands, not trusted and version -1.
     */
    private static BandGenerationState untrusted() {
        return new BandGenerationState(Map.of(), false, -1);
    }

    /**
     * Throws IllegalArgumentException on a count mismatch and NullPointerException naming the
     * index of a null fingerprint, so fingerprints stored through these paths are never null.
     */
    private static void validateLayout(
        final List<Layer> layers,
        final List<String> fingerprints
    ) {
        if (layers.size() != fingerprints.size()) {
            throw new IllegalArgumentException(
                "Layer/fingerprint count mismatch: "
                    + layers.size() + " layers, "
                    + fingerprints.size() + " fingerprints"
            );
        }
        for (int i = 0; i < fingerprints.size(); i++) {
            Objects.requireNonNull(
                fingerprints.get(i),
                "Fingerprint for layer " + i
            );
        }
    }
}
