/*
 * Drives the world-creation Customize screen through the overworld layer editor and its range
 * dialog by pressing buttons found by label, then checks the generator written back into the
 * settings and a JSON preset round trip. The helpers find widgets in a screen's renderables in
 * order, and each new screen is read from client.screen and must be init'ed before it is pressed.
 * The registries hold only what the screens and layers look up: two noise settings, one plains
 * biome, two biome parameter lists and one overworld dimension type.
 */
package dev.mc3.worldgen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayerRules;
import dev.mc3.worldgen.LayerVerticalExtension;
import dev.mc3.worldgen.LayerVerticalMode;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.Mc3Worldgen;
import dev.mc3.worldgen.preset.WorldgenPreset;
import dev.mc3.worldgen.preset.WorldgenPresetIO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J19: Customize → layer editor → Done replaces the overworld generator; the dimensions go to JSON and back. */
class LayeredWorldScreenTest {
	/**
	 * Assigned as a side effect of registries() while REGISTRIES initializes; it has no
	 * initializer of its own, so nothing resets it afterwards.
	 */
	private static Holder<DimensionType> OVERWORLD;
	private static final HolderLookup.Provider REGISTRIES = registries();

	private static HolderLookup.Provider registries() {
		final MappedRegistry<NoiseGeneratorSettings> noise = new MappedRegistry<>(Registries.NOISE_SETTINGS);
		// -64 and 384 match the dimension type below; the range dialog is expected to allow -64 +
		// 384 - 1 = 319 at most.
		noise.register(NoiseGeneratorSettings.OVERWORLD, new NoiseGeneratorSettings(new NoiseSettings(-64, 384)));
		noise.register(NoiseGeneratorSettings.NETHER, new NoiseGeneratorSettings(new NoiseSettings(0, 128)));
		final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
		final var plains = biomes.register(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")), new Biome());
		final MappedRegistry<MultiNoiseBiomeSourceParameterList> presets =
				new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
		presets.register(MultiNoiseBiomeSourceParameterLists.OVERWORLD, new MultiNoiseBiomeSourceParameterList(List.of(plains)));
		presets.register(MultiNoiseBiomeSourceParameterLists.NETHER, new MultiNoiseBiomeSourceParameterList(List.of(plains)));
		final MappedRegistry<DimensionType> types = new MappedRegistry<>(Registries.DIMENSION_TYPE);
		OVERWORLD = types.register(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace(
				"overworld")), new DimensionType(true, -64, 384));
		return HolderLookup.Provider.create(Stream.of(noise, biomes, presets, types));
	}

	/**
	 * Presses the first Button whose label starts with the given text, so "Type" also matches
	 * "Type: Nether"; if none matches it fails with an AssertionError.
	 */
	private static void press(final Screen screen, final String label) {
		for (final AbstractWidget widget : screen.renderables()) {
			if (widget instanceof Button button && button.getMessage().getString().startsWith(label)) {
				button.onPress();
				return;
			}
		}
		throw new AssertionError("No button " + label);
	}

	/**
	 * Takes the first widget of any kind whose label starts with the text and casts it to Button.
	 */
	private static Button button(final Screen screen, final String label) {
		return (Button) screen.renderables().stream()
				.filter(widget -> widget.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void select(final Screen screen, final int row) {
		// Raw types let the list be selected without knowing its entry type; a row past the end
		// throws from get.
		final ObjectSelectionList list = (ObjectSelectionList) screen.renderables().stream()
				.filter(ObjectSelectionList.class::isInstance).findFirst().orElseThrow();
		list.setSelected((ObjectSelectionList.Entry) list.children().get(row));
	}

	/** The range screen's validation message after typing the bounds. */
	private static String range(final Screen screen, final String min, final String max) {
		// The first two renderables are taken to be the minimum and maximum boxes, in that order.
		final List<AbstractWidget> widgets = screen.renderables();
		((EditBox) widgets.get(0)).setValue(min);
		((EditBox) widgets.get(1)).setValue(max);
		final List<String> texts = new ArrayList<>();
		// Records every centered text drawn; the last one is returned as the message, and a screen
		// that draws none makes getLast throw.
		screen.extractRenderState(new GuiGraphicsExtractor() {
			@Override
			public void centeredText(final Font font, final Component text, final int x, final int y, final int colour) {
				texts.add(text.getString());
			}
		}, 0, 0, 0);
		return texts.getLast();
	}

	@Test
	void editedStackReplacesTheOverworldGeneratorAndThePresetRoundTrips(@TempDir final Path dir) throws IOException {
		// Registers the layered generator only when its id is missing, so tests sharing one JVM
		// run init once.
		if (!BuiltInRegistries.CHUNK_GENERATOR.containsKey(Mc3Worldgen.LAYERED_ID)) {
			Mc3Worldgen.init();
		}
		final HolderLookup.Provider registries = REGISTRIES;
		// The stack starts as one overworld layer from -64 to 63.
		final WorldDimensions initial = new WorldDimensions(Map.of(LevelStem.OVERWORLD, new LevelStem(OVERWORLD,
				new LayeredChunkGenerator(List.of(LayerType.OVERWORLD.buildLayer(registries, -64, 63, true))))));
		final WorldCreationUiState state = new WorldCreationUiState(dir, new WorldCreationContext(
				new MappedRegistry<>(Registries.LEVEL_STEM), initial, registries), Optional.empty(), OptionalLong.empty());
		final CreateWorldScreen parent = new CreateWorldScreen(state);
		final Minecraft client = new Minecraft(new Options());

		final Screen customize = new LayeredPresetEditor().createEditScreen(parent, state.getSettings());
		customize.init(640, 480);
		press(customize, "Edit Overworld Layers");
		// The editor is read from client.screen, so the Minecraft created above must be the
		// instance the press sets its screen on.
		final Screen editor = client.screen;
		editor.init(640, 480);
		// Trace: one layer, Add gives two, Remove gives one and Remove turns inactive; Add again
		// gives two and Add turns inactive.
		press(editor, "Add Layer On Top");
		press(editor, "Remove Layer");
		assertFalse(button(editor, "Remove Layer").active);
		press(editor, "Add Layer On Top");
		assertFalse(button(editor, "Add Layer On Top").active);
		// Type cycles the selected layer from Overworld to Nether, and Move Down moves it; the
		// final stack has Nether at the bottom.
		press(editor, "Type");
		assertEquals("Type: Nether", button(editor, "Type").getMessage().getString());
		press(editor, "Move Down");

		press(editor, "Edit Range");
		final Screen rangeScreen = client.screen;
		rangeScreen.init(640, 480);
		// Each call types a new pair: 64 runs into the layer above, -65 leaves -64..319, 10
		// exceeds 0, and 1.5 is not a whole number.
		assertEquals("Maximum Y must be below the layer starting at 64.", range(rangeScreen, "-64", "64"));
		assertEquals("Bounds must stay inside -64 .. 319.", range(rangeScreen, "-65", "0"));
		assertEquals("Minimum Y must not exceed maximum Y.", range(rangeScreen, "10", "0"));
		assertEquals("Y bounds must be whole numbers.", range(rangeScreen, "1.5", "0"));
		assertFalse(button(rangeScreen, "Apply Range").active);
		// A maximum of 40 leaves 41..63 unfilled, and the final stack shows such a gap is
		// accepted.
		assertEquals("Range is valid.", range(rangeScreen, "-64", "40"));
		press(rangeScreen, "Apply Range");
		// Apply returns to the same editor instance, not a rebuilt one.
		assertTrue(client.screen == editor);
		// The test selects row 1 and then expects primary index 1.
		select(editor, 1);
		press(editor, "Done");

		final LevelStem stem = state.getSettings().selectedDimensions().get(LevelStem.OVERWORLD).orElseThrow();
		final LayeredChunkGenerator generator = (LayeredChunkGenerator) stem.generator();
		// Layers are expected in list order, bottom first: the applied range for Nether, and
		// Overworld above it up to 319.
		assertEquals(List.of("-64..40 nether", "64..319 overworld"), generator.layers().stream()
				.map((Layer layer) -> layer.minY() + ".." + layer.maxY() + " " + LayerType.of(layer.settings())
						.name().toLowerCase()).toList());
		assertEquals(1, generator.primaryLayerIndex());

		final Path file = dir.resolve("preset.json");
		final Path again = dir.resolve("again.json");
		WorldgenPresetIO.write(file, WorldgenPreset.create(state.getName(), state.getSettings().selectedDimensions()), registries);
		final WorldgenPreset read = WorldgenPresetIO.read(file, registries);
		assertEquals(state.getName(), read.name());
		WorldgenPresetIO.write(again, read, registries);
		// Writing what was read must reproduce the first file exactly, so the output is stable
		// across a round trip.
		assertEquals(Files.readString(file), Files.readString(again));
		// Both unterminated JSON and a preset without dimensions must be reported as IOException.
		Files.writeString(again, "{\"name\": \"broken\"");
		assertThrows(IOException.class, () -> WorldgenPresetIO.read(again, registries));
		Files.writeString(again, "{\"name\": \"no dimensions\"}");
		assertThrows(IOException.class, () -> WorldgenPresetIO.read(again, registries));
	}

	@Test
	void cyclingTheTypeBackToTheOriginalKeepsTheCustomLayer(@TempDir final Path dir) {
		// A layer no preset type produces: overworld noise with the nether biome list, translated
		// mode, repeat extension and a biome spread of 2.0 and 1.0.
		final Layer custom = new Layer(-64, 319, REGISTRIES.lookupOrThrow(Registries.NOISE_SETTINGS)
				.getOrThrow(NoiseGeneratorSettings.OVERWORLD), MultiNoiseBiomeSource.createFromPreset(REGISTRIES.lookupOrThrow(
				Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST).getOrThrow(MultiNoiseBiomeSourceParameterLists.NETHER)),
				true, LayerVerticalMode.TRANSLATED, LayerVerticalExtension.REPEAT, new LayerRules(new LayerRules.BiomeSpread(
				2.0D, 1.0D), LayerRules.Features.DEFAULT, LayerRules.Spawning.DEFAULT, LayerRules.Structures.DEFAULT));
		final WorldCreationUiState state = new WorldCreationUiState(dir, new WorldCreationContext(new MappedRegistry<>(
				Registries.LEVEL_STEM), new WorldDimensions(Map.of(LevelStem.OVERWORLD, new LevelStem(OVERWORLD,
				new LayeredChunkGenerator(List.of(custom))))), REGISTRIES), Optional.empty(), OptionalLong.empty());
		final Minecraft client = new Minecraft(new Options());
		final Screen customize = new LayeredPresetEditor().createEditScreen(new CreateWorldScreen(state), state.getSettings());
		customize.init(640, 480);
		press(customize, "Edit Overworld Layers");
		final Screen editor = client.screen;
		editor.init(640, 480);
		select(editor, 1);
		press(editor, "Type");
		assertEquals("Type: Nether", button(editor, "Type").getMessage().getString());
		// One press before the loop and values().length - 1 in it make values().length presses in
		// all, after which the label reads Custom again.
		for (int press = 1; press < LayerType.values().length; press++) {
			press(editor, "Type");
		}
		assertEquals("Type: Custom (Overworld settings)", button(editor, "Type").getMessage().getString());
		press(editor, "Done");

		// Done must keep the original layer, equal to the one the generator was built from.
		assertEquals(List.of(custom), ((LayeredChunkGenerator) state.getSettings().selectedDimensions()
				.get(LevelStem.OVERWORLD).orElseThrow().generator()).layers());
	}

	@Test
	void aDatapackOverworldIsNotEditedAndAPlainGeneratorIsOneRow(@TempDir final Path dir) {
		// A plain noise generator built from one stock layer's biome source and settings, without
		// the layered generator around it.
		final Layer stock = LayerType.OVERWORLD.buildLayer(REGISTRIES, -64, 319, true);
		final LevelStem plain = new LevelStem(OVERWORLD, new NoiseBasedChunkGenerator(stock.biomeSource(), stock.settings()));
		final WorldDimensions dimensions = new WorldDimensions(Map.of(LevelStem.OVERWORLD, plain));
		// Such a generator is expected to open as a single editable row covering -64..319.
		assertEquals(List.of(new LayeredWorldScreen.EditableLayer(-64, 319, LayerType.OVERWORLD, true)),
				LayeredPresetEditor.initialLayers(new WorldCreationContext(new MappedRegistry<>(Registries.LEVEL_STEM),
						dimensions, REGISTRIES)));

		// The level stem registry given to the context already holds an overworld stem.
		final MappedRegistry<LevelStem> datapack = new MappedRegistry<>(Registries.LEVEL_STEM);
		datapack.register(LevelStem.OVERWORLD, plain);
		final WorldCreationUiState state = new WorldCreationUiState(dir, new WorldCreationContext(datapack, dimensions,
				REGISTRIES), Optional.empty(), OptionalLong.empty());
		final Minecraft client = new Minecraft(new Options());
		final Screen customize = new LayeredPresetEditor().createEditScreen(new CreateWorldScreen(state), state.getSettings());
		customize.init(640, 480);
		press(customize, "Edit Overworld Layers");
		// With that stem present, pressing Edit opens no screen and instead shows exactly one
		// system toast with that title.
		assertEquals(null, client.screen);
		assertEquals(List.of("Overworld is datapack-controlled"), client.gui.toastManager().systemToasts().values().stream()
				.map(toast -> toast.title().getString()).toList());
	}
}
