/*
 * A world-generation menu opened from CreateWorldScreen, with buttons that change or read the
 * parent's world-creation state. The layer editor opens LayeredWorldScreen unless a datapack
 * supplies the overworld. Import checks the preset against active datapack dimensions and then
 * replaces the selected dimensions. Export combines the selected and datapack dimensions into a
 * preset named after the world. Failures are logged, and every status goes through one shared
 * toast id.
 */
package dev.mc3.worldgen.client;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.mc3.Mc3;
import dev.mc3.worldgen.preset.WorldgenPreset;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldgenPresetScreen extends Screen {
	private static final Component TITLE = Component.literal("MC\u00b3 World Generation");
	private static final Component DESCRIPTION = Component.literal(
			"Edit the overworld layer stack, or import/export a JSON preset containing every dimension.");
	/**
	 * A single id lets each new status replace the visible preset toast instead of stacking
	 * another one.
	 */
	private static final SystemToast.SystemToastId PRESET_TOAST = new SystemToast.SystemToastId();
	private static final int BUTTON_WIDTH = 220;

	/**
	 * The parent is the screen returned to on close, and every action reads or updates its UI
	 * state.
	 */
	private final CreateWorldScreen parent;
	private final LinearLayout layout = LinearLayout.vertical().spacing(8);

	public WorldgenPresetScreen(CreateWorldScreen parent) {
		super(TITLE);
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The layout field outlives each init call, for example on resize, so it is emptied first
		// to avoid adding the widgets twice.
		this.layout.removeChildren();
		this.layout.defaultCellSetting().alignHorizontallyCenter();
		this.layout.addChild(new StringWidget(title, this.font));
		this.layout.addChild(new MultiLineTextWidget(DESCRIPTION, this.font)
				.setMaxWidth(Math.max(1, Math.min(360, this.width - 32)))
				.setCentered(true));
		this.layout.addChild(Button.builder(Component.literal("Edit Overworld Layers"),
				button -> openLayerEditor()).width(BUTTON_WIDTH).build());
		this.layout.addChild(Button.builder(Component.literal("Import JSON Preset"),
				button -> importPreset()).width(BUTTON_WIDTH).build());
		this.layout.addChild(Button.builder(Component.literal("Export JSON Preset"),
				button -> exportPreset()).width(BUTTON_WIDTH).build());
		this.layout.addChild(Button.builder(CommonComponents.GUI_DONE,
				button -> onClose()).width(BUTTON_WIDTH).build());
		// Widgets only become visible and clickable once the layout is registered with the screen,
		// which happens here after the layout is fully built.
		this.layout.visitWidgets(this::addRenderableWidget);
		repositionElements();
	}

	@Override
	protected void repositionElements() {
		this.layout.arrangeElements();
		FrameLayout.centerInRectangle(this.layout, getRectangle());
	}

	@Override
	public void onClose() {
		this.minecraft.gui.setScreen(this.parent);
	}

	private void openLayerEditor() {
		WorldCreationContext settings = this.parent.getUiState().getSettings();
		// A datapack-supplied overworld stem is not edited here, so the layer editor does not open
		// and a toast explains why.
		if (settings.datapackDimensions().containsKey(LevelStem.OVERWORLD)) {
			showStatus(Component.literal("Overworld is datapack-controlled"),
					Component.literal("Edit its dimension JSON in the active datapack."));
			return;
		}
		// Both the parent and this screen are passed on, so the editor can either finish world
		// creation or come back here.
		this.minecraft.gui.setScreen(new LayeredWorldScreen(this.parent, this,
				LayeredPresetEditor.initialLayers(settings)));
	}

	private void importPreset() {
		try {
			WorldCreationContext settings = this.parent.getUiState().getSettings();
			Optional<WorldgenPreset> imported = WorldgenPresetDialogs.importPreset(
					settings.worldgenLoadContext());
			if (imported.isEmpty()) {
				return;
			}
			WorldgenPreset preset = imported.get();
			// Validation runs before updateDimensions, so a conflicting preset throws and leaves
			// the selected dimensions unchanged.
			validateDatapackDimensions(preset, settings);
			// Active datapack dimensions were checked against the preset above;
			// the preset's dimensions replace the selected ones.
			this.parent.getUiState().updateDimensions((registries, dimensions) -> preset.dimensions());
			showStatus(Component.literal("Preset imported"), Component.literal(preset.name()));
		} catch (IOException | RuntimeException failure) {
			Mc3.LOGGER.error("Failed to import an MC3 world-generation preset", failure);
			showStatus(Component.literal("Preset import failed"), Component.literal(failure.toString()));
		}
	}

	private void exportPreset() {
		try {
			// Effective dimensions, not only the selected ones, are exported, so the file holds
			// every dimension, including those from datapacks.
			WorldgenPreset preset = WorldgenPreset.create(this.parent.getUiState().getName(),
					effectiveDimensions(this.parent.getUiState().getSettings()));
			WorldgenPresetDialogs.exportPreset(preset,
					this.parent.getUiState().getSettings().worldgenLoadContext())
					.ifPresent(path -> showExported(path));
		} catch (IOException | RuntimeException failure) {
			Mc3.LOGGER.error("Failed to export an MC3 world-generation preset", failure);
			showStatus(Component.literal("Preset export failed"), Component.literal(failure.toString()));
		}
	}

	private static WorldDimensions effectiveDimensions(WorldCreationContext settings) {
		// bake combines the selected dimensions with the datapack stems, and the resulting map is
		// wrapped into a new WorldDimensions for the preset.
		return new WorldDimensions(settings.selectedDimensions().bake(settings.datapackDimensions())
				.dimensions());
	}

	private static void validateDatapackDimensions(WorldgenPreset preset, WorldCreationContext settings)
			throws IOException {
		try {
			// Both stems are encoded to JSON with registry-aware ops, and the JSON trees are
			// compared. A preset that matches a datapack stem in content passes even if it is a
			// different object.
			RegistryOps<JsonElement> ops = settings.worldgenLoadContext().createSerializationContext(JsonOps.INSTANCE);
			for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : settings
					.datapackDimensions().entrySet()) {
				LevelStem imported = preset.dimensions().dimensions().get(entry.getKey());
				// Every active datapack dimension must be in the preset and must encode to
				// identical JSON; otherwise the import is refused.
				if (imported == null) {
					throw new IOException("Preset cannot remove active datapack dimension "
							+ entry.getKey().identifier());
				}
				JsonElement activeJson = LevelStem.CODEC.encodeStart(ops, entry.getValue())
						.getOrThrow(message -> new IllegalArgumentException(
								"Could not encode active dimension: " + message));
				JsonElement importedJson = LevelStem.CODEC.encodeStart(ops, imported)
						.getOrThrow(message -> new IllegalArgumentException(
								"Could not encode imported dimension: " + message));
				if (!activeJson.equals(importedJson)) {
					throw new IOException("Preset conflicts with active datapack dimension "
							+ entry.getKey().identifier() + "; datapack dimension stems take precedence");
				}
			}
		} catch (IOException failure) {
			// An IOException is rethrown unchanged to keep its message. Encoding failures from
			// getOrThrow are wrapped in an IOException with context in the next catch.
			throw failure;
		} catch (RuntimeException failure) {
			throw new IOException("Could not compare active datapack dimensions: " + failure.getMessage(),
					failure);
		}
	}

	private void showExported(Path path) {
		showStatus(Component.literal("Preset exported"), Component.literal(path.toString()));
	}

	private void showStatus(Component title, Component message) {
		// addOrUpdate with the shared id updates a toast that is already showing, or adds a new
		// one.
		SystemToast.addOrUpdate(this.minecraft.gui.toastManager(), PRESET_TOAST, title, message);
	}
}
