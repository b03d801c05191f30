/*
 * Makes new worlds start on the cubic preset in creative mode, and supplies a layered preset
 * editor when vanilla offers none. The constructor hook runs after vanilla's own setup. The editor
 * hook reads the value vanilla already returned and fills in only a null. Both hooks work only
 * through the shadowed accessors for the selected world type, the creation settings and the game
 * mode.
 */
package dev.mc3.mixin.worldgen.client;

import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.Mc3Worldgen;
import dev.mc3.worldgen.client.LayeredPresetEditor;

import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client GUI defaults for cubic world creation.
 *
 * <p>New worlds default to the cubic world preset and to creative mode.
 */
@Mixin(WorldCreationUiState.class)
public abstract class WorldCreationUiStateMixin {
    /**
     * The world type accessor may return null, and the editor hook checks for that before it reads
     * a preset.
     */
    @Shadow public abstract WorldCreationUiState.@Nullable WorldTypeEntry getWorldType();
    @Shadow public abstract void setWorldType(
        WorldCreationUiState.WorldTypeEntry worldType);
    @Shadow public abstract WorldCreationContext getSettings();
    @Shadow public abstract void setGameMode(WorldCreationUiState.SelectedGameMode gameMode);

    /**
     * Runs at TAIL, after the constructor's own initialization, so the values set here replace
     * whatever defaults it chose.
     */
    @Inject(
        method = "<init>",
        at = @At(
            value = "TAIL")
    )
    private void mc3$defaultCubicCreative(
        Path savesFolder,
        WorldCreationContext settings,
        Optional<ResourceKey<WorldPreset>> preset,
        OptionalLong seed,
        CallbackInfo ci
    ) {
        // The cubic preset is selected only when both the world-preset registry and its cubic
        // entry resolve in the load context. If either lookup is empty, the current world type is
        // kept, but the game mode below is still set to creative.
        settings.worldgenLoadContext()
            .lookup(Registries.WORLD_PRESET)
            .ifPresent(registry -> registry.get(Mc3Worldgen.CUBIC_WORLD_PRESET)
                .ifPresent(holder -> setWorldType(
                    new WorldCreationUiState.WorldTypeEntry(holder))));
        setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
    }

    /**
     * Supplies the layered preset editor when vanilla offers none and either the selected preset
     * is MC³'s cubic preset or a selected or datapack dimension uses a
     * {@link LayeredChunkGenerator}.
     */
    @Inject(
        method = "getPresetEditor",
        at = @At(
            value = "RETURN"),
        cancellable = true
    )
    private void mc3$layeredPresetEditor(CallbackInfoReturnable<PresetEditor> cir) {
        // A non-null editor from vanilla always wins, so this hook only fills the case where
        // vanilla has none.
        if (cir.getReturnValue() != null) {
            return;
        }
        var type = getWorldType();
        // A null world type gives a null preset, which makes mc3Preset false instead of throwing.
        var preset = type != null ? type.preset() : null;
        // The match is by registry key, so a direct holder with no key never counts as the cubic
        // preset.
        boolean mc3Preset = preset != null && preset.unwrapKey()
            .filter(Mc3Worldgen.CUBIC_WORLD_PRESET::equals).isPresent();
        var settings = getSettings();
        // Selected dimensions are checked first, then datapack dimensions. A LayeredChunkGenerator
        // in either one is enough, so a non-MC³ preset built on that generator still gets the
        // editor.
        boolean hasLayeredDimension = settings.selectedDimensions().dimensions().values().stream()
            .anyMatch(stem -> stem.generator() instanceof LayeredChunkGenerator)
            || settings.datapackDimensions().stream()
                .anyMatch(stem -> stem.generator() instanceof LayeredChunkGenerator);
        if (mc3Preset || hasLayeredDimension) {
            cir.setReturnValue(new LayeredPresetEditor());
        }
    }
}
