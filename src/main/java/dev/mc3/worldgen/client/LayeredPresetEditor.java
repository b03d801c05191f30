/*
 * Supplies the create-world screen's custom preset editor, which opens a worldgen preset screen
 * over the parent, and turns the selected overworld generator into initial editable layer rows.
 * Layered generators give one row per layer, classified by noise settings; any other generator
 * gives one primary overworld row spanning its dimension's height.
 */
package dev.mc3.worldgen.client;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Bridges MC³'s world-generation screen into Minecraft's custom
 * world-generation preset editor slot.
 */
public final class LayeredPresetEditor implements PresetEditor {
	@Override
	public Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext settings) {
		return new WorldgenPresetScreen(parent);
	}

	/**
	 * Converts the selected preset's concrete overworld generator into editor
	 * rows. A non-layered generator becomes a single overworld row.
	 */
	static List<LayeredWorldScreen.EditableLayer> initialLayers(WorldCreationContext settings) {
		List<LayeredWorldScreen.EditableLayer> layers = new ArrayList<>();
		// Throws IllegalStateException rather than returning an empty list when no overworld stem
		// is selected.
		LevelStem overworldStem = settings.selectedDimensions().get(LevelStem.OVERWORLD)
				.orElseThrow(() -> new IllegalStateException("Selected dimensions have no overworld"));
		ChunkGenerator overworld = overworldStem.generator();
		if (overworld instanceof LayeredChunkGenerator layered) {
			for (Layer layer : layered.layers()) {
				// Passes the source layer alongside its classified type; unknown noise settings
				// classify as OVERWORLD.
				layers.add(new LayeredWorldScreen.EditableLayer(layer.minY(), layer.maxY(),
						LayerType.of(layer.settings()), layer.primary(), layer));
			}
		} else {
			boolean cubic = Cubic.isCubic(overworldStem.type());
			// Cubic dimensions span the full cube coordinate range; otherwise bounds are
			// inclusive, so minY -64 with height 384 gives maximum 319.
			int minimumY = cubic ? CubePos.MIN_BLOCK_COORDINATE : overworldStem.type().value().minY();
			int maximumY = cubic ? CubePos.MAX_BLOCK_COORDINATE
					: minimumY + overworldStem.type().value().height() - 1;
			layers.add(new LayeredWorldScreen.EditableLayer(minimumY, maximumY,
					LayerType.OVERWORLD, true));
		}
		return layers;
	}

}
