/*
 * Lets a layered generator decide whether a structure can start in a chunk by intercepting the
 * structure checker before its own logic runs. The shadowed fields give the injected method the
 * checker's own registries, random state, template manager and seed. These values are handed
 * unchanged to the generator's layered check, so both paths see the same world inputs.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Per-layer structure check. For a {@link LayeredChunkGenerator}, {@link StructureCheck#canCreateStructure} is
 * answered by the generator's layered check; for other generators the inject does nothing and vanilla runs normally.
 */
@Mixin(StructureCheck.class)
public abstract class StructureCheckLayeredMixin {
    /**
     * Shadowed so the inject can read the checker's private final state; the types must match the
     * target fields or the mixin fails to apply.
     */
    @Shadow @Final private ChunkGenerator chunkGenerator;
    @Shadow @Final private RegistryAccess registryAccess;
    @Shadow @Final private RandomState randomState;
    @Shadow @Final private StructureTemplateManager structureTemplateManager;
    @Shadow @Final private long seed;

    /**
     * Injecting at HEAD with cancellable set means that assigning a return value skips the whole
     * vanilla body for this call.
     */
    @Inject(method = "canCreateStructure", at = @At("HEAD"), cancellable = true)
    private void mc3$checkPerLayer(final ChunkPos pos, final Structure structure,
                                   final CallbackInfoReturnable<Boolean> cir) {
        // The pattern match both tests and casts. Because no return value is set when it fails,
        // the vanilla check still runs for every other generator.
        if (this.chunkGenerator instanceof LayeredChunkGenerator layered) {
            cir.setReturnValue(layered.canGenerateLayeredStructure(
                this.registryAccess, this.randomState, this.structureTemplateManager, this.seed, pos, structure
            ));
        }
    }
}
