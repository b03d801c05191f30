// Stand-in for Minecraft (world creation UI state): the choices of the create world screen.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jspecify.annotations.Nullable;

public class WorldCreationUiState {
	private WorldCreationContext settings;
	private @Nullable WorldTypeEntry worldType;
	private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
	private final String name = "New World";

	public WorldCreationUiState(final Path savesFolder, final WorldCreationContext settings,
			final Optional<ResourceKey<WorldPreset>> preset, final OptionalLong seed) {
		this.settings = settings;
	}

	public WorldCreationContext getSettings() {
		return this.settings;
	}

	public String getName() {
		return this.name;
	}

	public @Nullable WorldTypeEntry getWorldType() {
		return this.worldType;
	}

	public void setWorldType(final WorldTypeEntry worldType) {
		this.worldType = worldType;
	}

	public void setGameMode(final SelectedGameMode gameMode) {
		this.gameMode = gameMode;
	}

	/** The game's own preset editors are not stood in: none. */
	public @Nullable PresetEditor getPresetEditor() {
		return null;
	}

	public void updateDimensions(final WorldCreationContext.DimensionsUpdater updater) {
		this.settings = this.settings.withDimensions(updater);
	}

	/** A world type entry: a world preset, or none for a custom one. */
	public record WorldTypeEntry(@Nullable Holder<WorldPreset> preset) {
	}

	public enum SelectedGameMode {
		SURVIVAL, HARDCORE, CREATIVE, DEBUG
	}
}
