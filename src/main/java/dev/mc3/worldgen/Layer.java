/*
 * Describes one vertical band of the world and maps Y between world space and the band's noise
 * generator. The codecs decode a single layer with defaults and per-layer checks, and a whole
 * stack with ordering and primary checks. Cube helpers turn block Y into 16-block cube indices
 * with arithmetic shifts. The vertical mode picks the shift and the evaluated range, and the
 * repeat extension tiles the native noise band upward. generationFingerprint hashes a key-sorted
 * JSON form of the codec encoding.
 */
package dev.mc3.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.mc3.api.cube.CubePos;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;

/**
 * One Y band of the dimension with its own noise settings, biome source and rules.
 * Cube-level helpers work on the band padded to whole 16-block cubes, while writable
 * ranges stay clipped to [minY, maxY].
 */
public record Layer(
    int minY,
    int maxY,
    Holder<NoiseGeneratorSettings> settings,
    BiomeSource biomeSource,
    boolean primary,
    LayerVerticalMode verticalMode,
    LayerVerticalExtension verticalExtension,
    LayerRules rules) {

  /**
   * The Y bounds are limited to the CubePos block range. Omitted optional fields take the same
   * defaults as the short constructors below, and validate then checks each decoded layer.
   */
  public static final Codec<Layer> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.intRange(CubePos.MIN_BLOCK_COORDINATE, CubePos.MAX_BLOCK_COORDINATE).fieldOf("min_y").forGetter(Layer::minY),
      Codec.intRange(CubePos.MIN_BLOCK_COORDINATE, CubePos.MAX_BLOCK_COORDINATE).fieldOf("max_y").forGetter(Layer::maxY),
      NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(Layer::settings),
      BiomeSource.CODEC.fieldOf("biome_source").forGetter(Layer::biomeSource),
      Codec.BOOL.optionalFieldOf("primary", false).forGetter(Layer::primary),
      LayerVerticalMode.CODEC.optionalFieldOf("vertical_mode", LayerVerticalMode.LEGACY_CLIPPED)
          .forGetter(Layer::verticalMode),
      LayerVerticalExtension.CODEC.optionalFieldOf("vertical_extension", LayerVerticalExtension.EVALUATE)
          .forGetter(Layer::verticalExtension),
      LayerRules.CODEC.optionalFieldOf("rules", LayerRules.DEFAULT).forGetter(Layer::rules)
  ).apply(instance, Layer::new)).validate(Layer::validate);

  /**
   * Each element is checked by CODEC first, then validateStack checks the list as a whole.
   */
  public static final Codec<List<Layer>> STACK_CODEC =
      Layer.CODEC.listOf().validate(Layer::validateStack);

  /**
   * Fills the vertical mode, the extension and the rules with the codec's defaults.
   */
  public Layer(
      int minY,
      int maxY,
      Holder<NoiseGeneratorSettings> settings,
      BiomeSource biomeSource,
      boolean primary) {
    this(minY, maxY, settings, biomeSource, primary,
        LayerVerticalMode.LEGACY_CLIPPED, LayerVerticalExtension.EVALUATE, LayerRules.DEFAULT);
  }

  public Layer(
      int minY,
      int maxY,
      Holder<NoiseGeneratorSettings> settings,
      BiomeSource biomeSource,
      boolean primary,
      LayerRules rules) {
    this(minY, maxY, settings, biomeSource, primary,
        LayerVerticalMode.LEGACY_CLIPPED, LayerVerticalExtension.EVALUATE, rules);
  }

  public Layer(
      int minY,
      int maxY,
      Holder<NoiseGeneratorSettings> settings,
      BiomeSource biomeSource,
      boolean primary,
      LayerVerticalMode verticalMode,
      LayerRules rules) {
    this(minY, maxY, settings, biomeSource, primary, verticalMode,
        LayerVerticalExtension.EVALUATE, rules);
  }

  private static DataResult<Layer> validate(Layer layer) {
    // Equal bounds are allowed and give a one-block layer.
    if (layer.minY > layer.maxY) {
      return DataResult.error(() ->
          "Layer min_y must not exceed max_y, got " + layer.minY + ".." + layer.maxY);
    }
    // repeatsNativeBand never tiles a legacy clipped layer, so asking for repeat with that mode is
    // rejected here.
    if (layer.verticalExtension == LayerVerticalExtension.REPEAT
        && layer.verticalMode == LayerVerticalMode.LEGACY_CLIPPED) {
      return DataResult.error(() -> "Layer vertical_extension repeat requires vertical_mode translated or absolute");
    }

    return DataResult.success(layer);
  }

  private static DataResult<List<Layer>> validateStack(List<Layer> layers) {
    if (layers.isEmpty()) {
      return DataResult.error(() -> "Layer stack must not be empty");
    }

    int primaries = 0;
    // Holds the first Y past the previous layer, so the first layer always passes. Gaps between
    // layers are allowed. For example, 0..63 then 64..127 pass, but 0..63 then 60..127 fail
    // because 60 < 64.
    long previousMinY = Long.MIN_VALUE;

    for (Layer layer : layers) {
      if (layer.minY < previousMinY) {
        return DataResult.error(() ->
            "Layers must be ascending and non-overlapping (layer starting at " + layer.minY + ")");
      }
      if (layer.primary) {
        primaries++;
      }
      // The sum is taken in long so that a layer ending at the top of the range cannot wrap
      // around.
      previousMinY = (long) layer.minY + layer.height();
    }

    // No primary layer at all is also accepted.
    if (primaries > 1) {
      return DataResult.error(() -> "At most one layer may be marked primary");
    }

    return DataResult.success(layers);
  }

  public int height() {
    // Inclusive count, so 0..63 gives 64. toIntExact throws ArithmeticException if the span does
    // not fit an int.
    return Math.toIntExact((long) this.maxY - this.minY + 1L);
  }

  public int minCubeY() {
    // The arithmetic shift floors toward negative infinity: -1 and -16 map to cube -1, and -17
    // maps to cube -2.
    return this.minY >> 4;
  }

  public int maxCubeY() {
    return this.maxY >> 4;
  }

  public int cubeCount() {
    return Math.toIntExact((long) this.maxCubeY() - this.minCubeY() + 1L);
  }

  public int paddedMinY() {
    // Layer 5..40 spans cubes 0..2 and pads to 0..47.
    return this.minCubeY() << 4;
  }

  public int paddedMaxY() {
    return (this.maxCubeY() << 4) + 15;
  }

  public boolean containsCubeY(int cubeY) {
    return cubeY >= this.minCubeY() && cubeY <= this.maxCubeY();
  }

  public int minWritableY(int cubeY) {
    this.requireIntersectingCube(cubeY);
    // For layer 5..40, cube 0 is writable from 5 to 15 and cube 2 from 32 to 40. Cubes outside the
    // layer throw.
    return Math.max(this.minY, cubeY << 4);
  }

  public int maxWritableY(int cubeY) {
    this.requireIntersectingCube(cubeY);
    return Math.min(this.maxY, (cubeY << 4) + 15);
  }

  public boolean containsWritableBlock(int cubeY, int blockY) {
    // True only when the block is in both the layer and the given cube. For layer 5..40 and cube
    // 1, block 20 passes and block 40 fails.
    if (!this.containsCubeY(cubeY) || !this.contains(blockY)) {
      return false;
    }

    int cubeMinY = cubeY << 4;
    return blockY >= cubeMinY && blockY <= cubeMinY + 15;
  }

  private void requireIntersectingCube(int cubeY) {
    if (!this.containsCubeY(cubeY)) {
      throw new IllegalArgumentException("Cube y " + cubeY + " does not intersect layer " + this.stableKey());
    }
  }

  public int nativeMinY() {
    return this.settings.value().noiseSettings().minY();
  }

  public int nativeHeight() {
    return this.settings.value().noiseSettings().height();
  }

  /** Distance from nominal generator Y to world Y. Absolute layers are zero. */
  public int shift() {
    // For a translated layer at minY 320 with native minY -64 the shift is 384, so generatorY(320)
    // is -64.
    return this.verticalMode == LayerVerticalMode.ABSOLUTE
        ? 0
        : this.minY - this.nativeMinY();
  }

  /** QuartPos counterpart to {@link #shift()}. */
  public int shiftQuart() {
    // The shift floors, so it matches shift() exactly only when the shift is a multiple of 4.
    return this.shift() >> 2;
  }

  /** Maps a world quart Y to the generator's quart Y. */
  public int generatorQuartY(int worldQuartY) {
    // Goes through block space, removes the shift, then floors back to quarts. With shift 384,
    // world quart 80 becomes block 320, then generator block -64, then quart -16.
    return QuartPos.fromBlock(this.generatorY(QuartPos.toBlock(worldQuartY)));
  }

  /** Maps a generator quart Y back into world quart space. */
  public int worldQuartY(int generatorQuartY) {
    return QuartPos.fromBlock(QuartPos.toBlock(generatorQuartY) + this.shift());
  }

  /** Height of the evaluated noise column; legacy clipped layers never exceed the native height. */
  public int generationHeight() {
    return this.verticalMode == LayerVerticalMode.LEGACY_CLIPPED
        ? Math.min(this.nativeHeight(), this.height()) : this.height();
  }

  public int generationMinY() {
    // Absolute layers evaluate at their own minY. The other modes evaluate at the native minY and
    // rely on shift to move the result.
    return this.verticalMode == LayerVerticalMode.ABSOLUTE ? this.minY : this.nativeMinY();
  }

  /** Translates a world-space coordinate into this layer's native coordinate space. */
  public int generatorY(int worldY) {
    return worldY - this.shift();
  }

  /** Whether this native band tiles modulo its height instead of filling the layer. */
  public boolean repeatsNativeBand() {
    // Only true when the evaluated column is taller than one native band.
    return this.verticalExtension == LayerVerticalExtension.REPEAT
        && this.verticalMode != LayerVerticalMode.LEGACY_CLIPPED
        && this.generationHeight() > this.nativeHeight();
  }

  /** Rejects repeated layers whose source noise band is not section-aligned. */
  public void requireRepeatableBand() {
    if (this.verticalExtension != LayerVerticalExtension.REPEAT) {
      return;
    }

    NoiseSettings noise = this.settings.value().noiseSettings();
    // Java's remainder keeps the sign, but a zero result still means alignment for negative values
    // such as -64.
    if (this.generationMinY() % 16 == 0 && noise.height() % 16 == 0) {
      return;
    }

    throw new IllegalStateException(
        "Layer vertical_extension repeat requires a section-aligned source noise band, got band min_y "
            + this.generationMinY() + " height " + noise.height() + " for layer " + this.stableKey());
  }

  public int repeatBandY(int generatorY) {
    int bandMin = this.generationMinY();
    int bandHeight = this.nativeHeight();
    // Y below the end of the first band passes through unchanged, including Y below bandMin.
    if (generatorY < bandMin + bandHeight) {
      return generatorY;
    }

    // With bandMin -64 and height 384, generator Y 400 gives 464 mod 384 = 80, which maps back to
    // 16.
    return bandMin + Math.floorMod(generatorY - bandMin, bandHeight);
  }

  /** First section above the repeated source noise band. */
  public int repeatBandEndSectionY() {
    // With band min -64 and height 384 this is block 320, which is section 20.
    return SectionPos.blockToSectionCoord(this.generationMinY() + this.nativeHeight());
  }

  public boolean contains(int blockY) {
    // Both bounds are inclusive.
    return blockY >= this.minY && blockY <= this.maxY;
  }

  public boolean intersects(int minBlockY, int maxBlockY) {
    if (minBlockY > maxBlockY) {
      throw new IllegalArgumentException("Minimum y must not exceed maximum y");
    }

    // Inclusive overlap test. An inverted query range throws instead of returning false.
    return this.minY <= maxBlockY && this.maxY >= minBlockY;
  }

  public String stableKey() {
    // Built from the bounds only. validateStack forbids overlap, so keys are unique within a valid
    // stack.
    return "y:" + this.minY + ".." + this.maxY;
  }

  /**
   * A deterministic SHA-256 identity of the encoded layer. Object keys are sorted before
   * hashing, so the result does not depend on field or map iteration order.
   */
  public String generationFingerprint(HolderLookup.Provider registries) {
    // Encodes through the codec with registry-aware ops so that holders can be serialized.
    // Encoding errors become IllegalStateException.
    var encoded = CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), this)
        .getOrThrow(message -> new IllegalStateException(
            "Could not fingerprint layer " + this.stableKey() + ": " + message));
    var canonical = new StringBuilder();
    // The carver semantics ID and a fixed tag lead the hashed text, so changing either of them
    // changes every fingerprint.
    canonical.append(CubeCarverSemantics.ID).append('\n');
    canonical.append("mc3:feature_content_seed/v2").append('\n');
    appendCanonicalJson(canonical, encoded);
    try {
      // Every Java platform must provide SHA-256, so the catch only satisfies the checked
      // exception.
      var digest = MessageDigest.getInstance("SHA-256");
      // The result is "v2:" followed by 64 lowercase hex characters.
      return "v2:" + HexFormat.of().formatHex(
          digest.digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is unavailable", e);
    }
  }

  private static void appendCanonicalJson(StringBuilder target, JsonElement element) {
    if (element.isJsonObject()) {
      target.append('{');
      JsonObject object = element.getAsJsonObject();
      // Keys are sorted by natural String order. {"b":1,"a":[2,1]} becomes {"a":[2,1],"b":1}, with
      // no whitespace.
      List<Map.Entry<String, JsonElement>> entries = object.entrySet().stream()
          .sorted(Comparator.comparing(Map.Entry::getKey))
          .toList();
      for (int i = 0; i < entries.size(); i++) {
        if (i != 0) {
          target.append(',');
        }
        var entry = entries.get(i);
        // Wrapping the key in JsonPrimitive makes it print quoted and escaped.
        target.append(new JsonPrimitive(entry.getKey()));
        target.append(':');
        appendCanonicalJson(target, entry.getValue());
      }
      target.append('}');
    } else if (element.isJsonArray()) {
      target.append('[');
      JsonArray array = element.getAsJsonArray();
      // Array order is kept, because element order carries meaning.
      for (int i = 0; i < array.size(); i++) {
        if (i != 0) {
          target.append(',');
        }
        appendCanonicalJson(target, array.get(i));
      }
      target.append(']');
    } else {
      // Primitives and JSON null print as their Gson JSON text.
      target.append(element);
    }
  }
}
