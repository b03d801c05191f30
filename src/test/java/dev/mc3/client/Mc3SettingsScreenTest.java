/*
 * Sets each of the settings screen's four integer sliders. It then checks that every change
 * reaches both the shared Mc3Config instance and the saved config/mc3.json in the game directory.
 * Because the config is shared, its four values are recorded first and restored in finally.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mc3.Mc3Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc3SettingsScreenTest {
	@Test
	@SuppressWarnings("unchecked")
	void slidersWriteTheirConfigFieldsAndSaveTheFile(@TempDir final Path gameDir) throws IOException {
		final Mc3Config config = Mc3Config.get();
		final int[] before = {config.verticalViewDistance, config.maxCubeUpdatesPerTick,
				config.maxActiveLayerGenerations, config.maxLayerGenerationStartsPerTick};
		// Points the game directory at a temporary folder, so the save lands in
		// gameDir/config/mc3.json.
		System.setProperty("fabric.gameDir", gameDir.toString());
		try {
			new Minecraft(new Options());
			final Mc3SettingsScreen screen = new Mc3SettingsScreen(null);
			screen.init(320, 240);
			// Keeps only the slider entries, in list order, which the loop below pairs with fields
			// and values by index.
			final List<OptionInstance<Integer>> sliders = screen.list().entries().stream()
					.filter(OptionInstance.class::isInstance).map(entry -> (OptionInstance<Integer>) entry).toList();
			final String[] fields = {"verticalViewDistance", "maxCubeUpdatesPerTick", "maxActiveLayerGenerations",
					"maxLayerGenerationStartsPerTick"};
			final int[] values = {5, 512, 20, 9};
			for (int i = 0; i < fields.length; i++) {
				// Setting a slider writes its config field and saves the file, with no separate
				// save call.
				sliders.get(i).set(values[i]);
			}
			assertEquals(List.of(5, 512, 20, 9), List.of(config.verticalViewDistance, config.maxCubeUpdatesPerTick,
					config.maxActiveLayerGenerations, config.maxLayerGenerationStartsPerTick));
			final JsonObject saved = JsonParser.parseString(Files.readString(gameDir.resolve("config/mc3.json")))
					.getAsJsonObject();
			for (int i = 0; i < fields.length; i++) {
				// The field name serves as the failure message, naming whichever value was lost.
				assertEquals(values[i], saved.get(fields[i]).getAsInt(), fields[i]);
			}
		} finally {
			System.clearProperty("fabric.gameDir");
			config.verticalViewDistance = before[0];
			config.maxCubeUpdatesPerTick = before[1];
			config.maxActiveLayerGenerations = before[2];
			config.maxLayerGenerationStartsPerTick = before[3];
		}
	}
}
