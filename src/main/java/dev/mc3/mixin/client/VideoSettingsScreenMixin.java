/*
 * Adds a 200-wide footer button to the video settings screen whenever addOptions runs; clicking it
 * opens Mc3SettingsScreen with the video screen as its parent.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.Mc3SettingsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin {

    @Inject(method = "addOptions", at = @At("HEAD"))
    private void mc3$addSettingsButton(final CallbackInfo ci) {
        // The cast through Object gives the mixin a reference typed as the target screen so its
        // layout can be reached.
        final VideoSettingsScreen self = (VideoSettingsScreen) (Object) this;
        self.layout.addToFooter(Button.builder(
                Component.literal("MC³ Settings..."),
                button -> Minecraft.getInstance().setScreenAndShow(new Mc3SettingsScreen(self))
        ).width(200).build());
    }
}
