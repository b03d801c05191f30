/*
 * Shows native TinyFileDialogs open and save dialogs for JSON presets and hands the chosen file to
 * WorldgenPresetIO. Both operations first create the config/mc3/presets directory, then open the
 * dialog there with a single *.json filter. A null dialog result is treated as cancellation and
 * returns an empty Optional. Exported paths are normalized and given a .json suffix before
 * writing.
 */
package dev.mc3.worldgen.client;

import dev.mc3.worldgen.preset.WorldgenPreset;
import dev.mc3.worldgen.preset.WorldgenPresetIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.HolderLookup;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * TinyFileDialogs adapters for JSON presets, opening in the
 * {@code config/mc3/presets} directory.
 */
public final class WorldgenPresetDialogs {
	private static final String JSON_EXTENSION = ".json";
	private static final String JSON_FILTER = "*.json";

	private WorldgenPresetDialogs() {
	}

	/** Reads the selected local JSON file, or empty if the dialog was canceled. */
	public static Optional<WorldgenPreset> importPreset(HolderLookup.Provider registries)
			throws IOException {
		Path directory = preparePresetDirectory();
		String selected;
		// The filter pattern is allocated on this stack frame, so the native dialog must run
		// inside the try block while that memory is still valid.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			selected = TinyFileDialogs.tinyfd_openFileDialog("Import MC3 Worldgen Preset",
					directory.toString(), jsonFilter(stack), "JSON preset files", false);
		}
		if (selected == null) {
			return Optional.empty();
		}
		return Optional.of(WorldgenPresetIO.read(Path.of(selected), registries));
	}

	/** Writes the selected file and returns its path, or empty if canceled. */
	public static Optional<Path> exportPreset(WorldgenPreset preset, HolderLookup.Provider registries)
			throws IOException {
		Path directory = preparePresetDirectory();
		String selected;
		try (MemoryStack stack = MemoryStack.stackPush()) {
			selected = TinyFileDialogs.tinyfd_saveFileDialog("Export MC3 Worldgen Preset",
					directory.resolve("preset.json").toString(), jsonFilter(stack), "JSON preset files");
		}
		if (selected == null) {
			return Optional.empty();
		}
		// If the user types "my-preset" in the save dialog, the file is written as my-preset.json.
		// A name such as "A.JSON" is kept as is, because the check ignores case.
		Path target = withJsonExtension(Path.of(selected).toAbsolutePath().normalize());
		WorldgenPresetIO.write(target, preset, registries);
		return Optional.of(target);
	}

	private static Path preparePresetDirectory() throws IOException {
		Path directory = FabricLoader.getInstance().getConfigDir().resolve("mc3").resolve("presets")
				.toAbsolutePath().normalize();
		// createDirectories succeeds when the folder already exists, so each call can prepare it
		// again; other I/O failures reach the caller as IOException.
		Files.createDirectories(directory);
		return directory;
	}

	private static PointerBuffer jsonFilter(MemoryStack stack) {
		// The pointer buffer holds exactly one UTF-8 pattern. flip sets its limit to one, so the
		// dialog sees a single filter entry.
		PointerBuffer filters = stack.mallocPointer(1);
		filters.put(stack.UTF8(JSON_FILTER));
		return filters.flip();
	}

	private static Path withJsonExtension(Path path) {
		return path.toString().toLowerCase(Locale.ROOT).endsWith(JSON_EXTENSION)
				? path : Path.of(path + JSON_EXTENSION);
	}
}
