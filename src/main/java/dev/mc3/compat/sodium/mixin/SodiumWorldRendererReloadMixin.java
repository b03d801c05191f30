/*
 * Hooks the return of SodiumWorldRenderer.reload so that, once the reload finishes, SodiumCompat
 * replays the level's mirrored cube sections into the reloaded renderer.
 */
package dev.mc3.compat.sodium.mixin;

import dev.mc3.compat.sodium.SodiumCompat;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SodiumWorldRenderer.class)
public abstract class SodiumWorldRendererReloadMixin {
    @Shadow
    private @Nullable ClientLevel level;

    @Inject(method = "reload", at = @At("RETURN"))
    private void mc3$replayMirroredSections(final CallbackInfo ci) {
        // The shadowed level field can be null; the replay is then skipped, because
        // onRendererReload needs a level to test and iterate.
        if (this.level != null) {
            SodiumCompat.onRendererReload(this.level, (SodiumWorldRenderer) (Object) this);
        }
    }
}
