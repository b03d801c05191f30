/*
 * Lets SparseClientSections fill the section array during chunk construction before vanilla
 * replaceMissingSections runs, cancelling the vanilla method whenever that helper returns true.
 */
package dev.mc3.mixin.client;

import dev.mc3.client.SparseClientSections;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkAccess.class)
public abstract class ChunkAccessSparseShellMixin {
    @Inject(method = "replaceMissingSections", at = @At("HEAD"), cancellable = true)
    private static void mc3$fillSparseClientShell(PalettedContainerFactory factory, LevelChunkSection[] sections, CallbackInfo ci) {
        // On false, the vanilla method still runs on the same array.
        if (SparseClientSections.fillConstructionSections(factory, sections)) ci.cancel();
    }
}
