/*
 * Builds an options sub-screen with four integer sliders bound to fields of the shared Mc3Config
 * object. Each slider starts at the config's current value, writes every change straight into that
 * config object and then saves it, so the screen keeps no copy of its own. The list shows a
 * header, the vertical view distance at full width, the cube-update and generation-job sliders
 * paired on one row, then generation starts at full width.
 */
package dev.mc3.client;

import dev.mc3.Mc3Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class Mc3SettingsScreen extends OptionsSubScreen {
    /**
     * The escape is a superscript two, spelling the header as MC² both here and in the option
     * captions.
     */
    private static final Component HEADER = Component.literal("MC\u00b3");

    public Mc3SettingsScreen(final Screen lastScreen) {
        super(lastScreen, Minecraft.getInstance().options, Component.literal("MC\u00b3 Settings"));
    }

    @Override
    protected void addOptions() {
        final var config = Mc3Config.get();
        // IntRange bounds are inclusive, so this slider offers 14 positions from -1 to 12.
        final var verticalViewDistance = new OptionInstance<>(
                "MC\u00b3 Vertical View Distance",
                OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(value.toString()),
                new OptionInstance.IntRange(-1, 12),
                config.verticalViewDistance,
                value -> {
                    // Writes to the config instance captured when the screen was built, and save
                    // runs on each value change rather than once when the screen closes.
                    config.verticalViewDistance = value;
                    Mc3Config.save();
                });
        final var cubeUpdates = new OptionInstance<>(
                "MC\u00b3 Max Cube Updates / Tick",
                OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(value.toString()),
                new OptionInstance.IntRange(16, 4096),
                config.maxCubeUpdatesPerTick,
                value -> {
                    config.maxCubeUpdatesPerTick = value;
                    Mc3Config.save();
                });
        final var generationJobs = new OptionInstance<>(
                "MC\u00b3 Active Generation Jobs",
                OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(value.toString()),
                new OptionInstance.IntRange(4, 64),
                config.maxActiveLayerGenerations,
                value -> {
                    config.maxActiveLayerGenerations = value;
                    Mc3Config.save();
                });
        final var generationStarts = new OptionInstance<>(
                "MC\u00b3 Generation Starts / Tick",
                OptionInstance.noTooltip(),
                (caption, value) -> Component.literal(value.toString()),
                new OptionInstance.IntRange(2, 32),
                config.maxLayerGenerationStartsPerTick,
                value -> {
                    config.maxLayerGenerationStartsPerTick = value;
                    Mc3Config.save();
                });

        list.addHeader(HEADER);
        list.addBig(verticalViewDistance);
        // addSmall lays the two options side by side on a single row.
        list.addSmall(new OptionInstance<?>[] {cubeUpdates, generationJobs});
        list.addBig(generationStarts);
    }
}
