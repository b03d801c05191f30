/*
 * Records where stored terrain came from, as a kind plus an optional generator fingerprint, and
 * the constructor rejects pairings that break the per-kind rules. Factory methods build the
 * generated and legacy cases. playerMutated moves any record to the player-owned kind and keeps
 * its fingerprint. Kind values round-trip through lowercase serialized names.
 */
package dev.mc3.server.storage;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Ownership classification for stored terrain.
 *
 * <p>The canonical constructor rejects inconsistent kind/fingerprint
 * combinations.
 */
public record CubeTerrainProvenance(Kind kind, @Nullable String generationFingerprint) {
  /**
   * Inclusive upper bound, measured with String.length(), so it counts UTF-16 units.
   */
  public static final int MAX_FINGERPRINT_LENGTH = 512;

  public CubeTerrainProvenance {
    Objects.requireNonNull(kind, "kind");
    // A non-null fingerprint must be non-blank and at most 512 units long; null passes here and is
    // judged per kind below.
    if (generationFingerprint != null
        && (generationFingerprint.isBlank()
            || generationFingerprint.length() > MAX_FINGERPRINT_LENGTH)) {
      throw new IllegalArgumentException("Generation fingerprint must contain 1..512 characters");
    }
    // Only the two generated kinds demand a fingerprint; PLAYER_MUTATED accepts either null or a
    // value.
    if (kind.isGeneratedOnly() && generationFingerprint == null) {
      throw new IllegalArgumentException("Generated terrain provenance requires a generation fingerprint");
    }
    // Legacy/unknown terrain never carries a fingerprint.
    if (kind == Kind.LEGACY_UNKNOWN && generationFingerprint != null) {
      throw new IllegalArgumentException("Legacy/unknown terrain provenance cannot claim a generation fingerprint");
    }
  }

  public static CubeTerrainProvenance generatedTerrain(final String fingerprint) {
    return new CubeTerrainProvenance(Kind.GENERATED_TERRAIN, fingerprint);
  }

  public static CubeTerrainProvenance generatedGap(final String fingerprint) {
    return new CubeTerrainProvenance(Kind.GENERATED_GAP, fingerprint);
  }

  public static CubeTerrainProvenance legacyUnknown() {
    return new CubeTerrainProvenance(Kind.LEGACY_UNKNOWN, null);
  }

  /** Marks terrain as player-owned while preserving any known generation identity. */
  public CubeTerrainProvenance playerMutated() {
    // Returns the same instance when already player-mutated; otherwise the new record always
    // validates, whether the old fingerprint is null (legacy) or present (generated).
    return this.kind == Kind.PLAYER_MUTATED
        ? this
        : new CubeTerrainProvenance(Kind.PLAYER_MUTATED, this.generationFingerprint);
  }

  public boolean isGeneratedOnly() {
    return this.kind.isGeneratedOnly();
  }

  /**
   * Optional view of the nullable component; generationFingerprint() exposes the raw, possibly
   * null value.
   */
  public Optional<String> fingerprint() {
    return Optional.ofNullable(this.generationFingerprint);
  }

  @Override
  public @Nullable String generationFingerprint() {
    return this.generationFingerprint;
  }

  public enum Kind {
    /** Produced by the generator and not mutated by a player. */
    GENERATED_TERRAIN,

    /** Generated gap terrain. */
    GENERATED_GAP,

    /** Player-mutated terrain. */
    PLAYER_MUTATED,

    /** Data whose player-ownership history is unknown. */
    LEGACY_UNKNOWN;

    /**
     * True exactly for the kinds the constructor forces to carry a fingerprint.
     */
    public boolean isGeneratedOnly() {
      return this == GENERATED_TERRAIN || this == GENERATED_GAP;
    }

    public String serializedName() {
      // Locale.ROOT keeps lowercasing stable across default locales, e.g. PLAYER_MUTATED becomes
      // player_mutated.
      return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Linear, case-sensitive scan, so an uppercase, unknown or null name yields empty rather than
     * throwing.
     */
    public static Optional<Kind> fromSerializedName(final String name) {
      for (final Kind candidate : values()) {
        if (candidate.serializedName().equals(name)) {
          return Optional.of(candidate);
        }
      }
      return Optional.empty();
    }
  }
}
