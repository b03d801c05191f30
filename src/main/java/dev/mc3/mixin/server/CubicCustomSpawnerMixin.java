package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.VillageSiege;
import net.minecraft.world.entity.npc.CatSpawner;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner;
import net.minecraft.world.level.levelgen.PatrolSpawner;
import net.minecraft.world.level.levelgen.PhantomSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the column-based custom spawners (patrols, phantoms, cats, village sieges and wandering
 * traders) on cubic levels.
 */
@Mixin({
        PatrolSpawner.class,
        PhantomSpawner.class,
        CatSpawner.class,
        VillageSiege.class,
        WanderingTraderSpawner.class
})
public abstract class CubicCustomSpawnerMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void mc3$deferColumnBasedSpawner(ServerLevel level, boolean spawnEnemies, CallbackInfo ci) {
        if (Cubic.isCubic(level)) {
            ci.cancel();
        }
    }
}
