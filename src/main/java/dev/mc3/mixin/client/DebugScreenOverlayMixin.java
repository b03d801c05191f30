package dev.mc3.mixin.client;

import dev.mc3.client.Mc3DebugOverlay;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the MC³ lines to the left column of the debug screen, before its "Debug charts:" footer. */
@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenOverlayMixin {

    @Inject(method = "extractLines", at = @At("HEAD"))
    private void mc3$appendCubicLines(GuiGraphicsExtractor graphics, List<String> lines, boolean left, CallbackInfo ci) {
        if (left) {
            Mc3DebugOverlay.appendLines(Minecraft.getInstance(), lines);
        }
    }
}
