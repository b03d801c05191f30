/*
 * Carries a band generation state through chunk saving and loading. For saving, copyOf stores a
 * snapshot of the chunk's state on the new data object, and write adds it to the chunk tag. For
 * loading, parse reads the state from the tag onto the data object, and read reconciles it with a
 * layered generator's layers and attaches it to the proto chunk. Because the state sits on the
 * data instance, copyOf or parse must run on an instance before its write or read can use it.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries a column's band generation ledger through its save data: snapshotted with the chunk,
 * written into the chunk tag, then read back and reconciled with the generator's current layers.
 */
@Mixin(SerializableChunkData.class)
public abstract class SerializableChunkDataBandGenerationMixin {
    /**
     * Set only by copyOf and parse; while it is null, write adds nothing and read attaches
     * nothing.
     */
    @Unique private @Nullable BandGenerationState mc3$bandGenerationState;

    /**
     * The static injector reaches the new instance's field by casting the returned data to this
     * mixin class, which works at runtime because the mixin is merged into SerializableChunkData.
     */
    @Inject(method = "copyOf", at = @At("RETURN"))
    private static void mc3$snapshotBandGeneration(
        final ServerLevel level, final ChunkAccess chunk, final CallbackInfoReturnable<SerializableChunkData> cir
    ) {
        // Every chunk passed to copyOf is cast to BandGenerationStateAccess, so each one must
        // implement that interface.
        final BandGenerationState state = ((BandGenerationStateAccess) chunk).mc3$getBandGenerationState();
        if (state != null) {
            ((SerializableChunkDataBandGenerationMixin) (Object) cir.getReturnValue()).mc3$bandGenerationState =
                state.snapshot();
        }
    }

    /**
     * Adds the state to the tag that write has already filled and is about to return.
     */
    @Inject(method = "write", at = @At("RETURN"))
    private void mc3$writeBandGeneration(final CallbackInfoReturnable<CompoundTag> cir) {
        if (mc3$bandGenerationState != null) {
            mc3$bandGenerationState.writeToChunkTag(cir.getReturnValue());
        }
    }

    @Inject(method = "parse", at = @At("RETURN"))
    private static void mc3$parseBandGeneration(
        final LevelHeightAccessor level, final PalettedContainerFactory factory, final CompoundTag tag,
        final CallbackInfoReturnable<SerializableChunkData> cir
    ) {
        // A null result from parse is skipped, since there is no instance to hold the state.
        final var data = cir.getReturnValue();
        if (data != null) {
            ((SerializableChunkDataBandGenerationMixin) (Object) data).mc3$bandGenerationState =
                BandGenerationState.readFromChunkTag(tag);
        }
    }

    // A ledger is only kept for a layered generator, reconciled with its layers as they are now.
    @Inject(method = "read", at = @At("RETURN"))
    private void mc3$attachBandGeneration(
        final ServerLevel level, final PoiManager poiManager, final RegionStorageInfo info,
        final ChunkPos chunkPos, final CallbackInfoReturnable<ProtoChunk> cir
    ) {
        final ProtoChunk chunk = cir.getReturnValue();
        // Nothing is attached for a null chunk, a missing state, or a generator that is not a
        // LayeredChunkGenerator.
        if (chunk == null || mc3$bandGenerationState == null
            || !(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator generator)) {
            return;
        }
        // Reconciliation uses the generator's layers and the level's registries as they are at
        // load time.
        final BandGenerationState state = mc3$bandGenerationState.reconcile(generator.layers(), level.registryAccess());
        ((BandGenerationStateAccess) chunk).mc3$setBandGenerationState(state);
        // An ImposterProtoChunk wraps another chunk, and that chunk gets the same state, so both
        // views report it.
        if (chunk instanceof ImposterProtoChunk imposter) {
            ((BandGenerationStateAccess) imposter.getWrapped()).mc3$setBandGenerationState(state);
        }
    }
}
