/*
 * At the end of each ClientLevel update call, after the vanilla body has run, passes the level to
 * ClientCubeCache.runTopologyRelightFrame so relight work advances alongside the level's updates.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.ClientCubeCache;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientLevelLightUpdateMixin {

    @Inject(method = "update", at = @At("TAIL"))
    private void mc3$runOneTopologyRelightSlice(CallbackInfo ci) {
        ClientCubeCache.runTopologyRelightFrame((ClientLevel) (Object) this);
    }
}
