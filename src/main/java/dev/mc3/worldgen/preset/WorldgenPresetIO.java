/*
 * Converts worldgen presets to and from JSON files. Reading parses the file into a JSON tree and
 * then decodes it with the preset codec in a registry-aware context. A failure at either stage
 * becomes an IOException that names the file. Writing encodes through the same codec and
 * pretty-prints the result with a trailing newline.
 */
package dev.mc3.worldgen.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.WorldDimensions;

/**
 * Reads and writes {@link WorldgenPreset}s as JSON: {@code {"name": ..., "dimensions": {...}}}, the
 * dimensions through their own registry-aware codec.
 */
public final class WorldgenPresetIO {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * WorldDimensions.CODEC is used as a map codec, so its keys are written into the same JSON
	 * object as name.
	 */
	private static final Codec<WorldgenPreset> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("name").forGetter(WorldgenPreset::name),
			WorldDimensions.CODEC.forGetter(WorldgenPreset::dimensions)
	).apply(instance, WorldgenPreset::create));

	private WorldgenPresetIO() {
	}

	/** @throws IOException when the file cannot be read or does not decode to a preset */
	public static WorldgenPreset read(Path path, HolderLookup.Provider registries) throws IOException {
		JsonElement json;
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(reader);
		} catch (JsonParseException failure) {
			throw new IOException("Invalid preset " + path + ": " + failure.getMessage(), failure);
		}
		// The serialization context lets the codec resolve registry references in the dimension
		// entries.
		return CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), json)
				.getOrThrow(message -> new IOException("Invalid preset " + path + ": " + message));
	}

	public static void write(Path path, WorldgenPreset preset, HolderLookup.Provider registries) throws IOException {
		JsonElement json = CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), preset)
				.getOrThrow(message -> new IOException("Could not encode preset " + preset.name() + ": " + message));
		// With no open options given, the file is created or, if it already exists, overwritten.
		Files.writeString(path, GSON.toJson(json) + "\n", StandardCharsets.UTF_8);
	}
}
