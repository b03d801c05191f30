/*
 * Replaces the ChunkStep.apply call inside ChunkMap.applyStep so that a LayeredChunkGenerator in a
 * cubic level can run each generation step for only some of its layers. Depending on config, a
 * step either runs the vanilla step unchanged, runs only the primary layer (or nothing extra)
 * based on a per-column halo latch, or runs under band scoping. Under band scoping, a per-chunk
 * BandGenerationState records each layer's status against that layer's fingerprint. Each step
 * selects the layers whose status matches the step's parent status, and on success it advances
 * those layers. On failure it quarantines the selected layers and completes the step with the
 * unchanged chunk.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.server.HaloColumnScoping;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;
import dev.mc3.worldgen.band.BandGenerationState;
import dev.mc3.worldgen.band.BandGenerationStateAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ChunkMap.class)
public abstract class ChunkMapBandGenerationMixin {
    @Shadow @Final private ServerLevel level;
    /**
     * Identity of the generator the cached fingerprints were computed for. A different generator
     * instance triggers a recompute.
     */
    @Unique private LayeredChunkGenerator mc3$fingerprintGenerator;
    /**
     * One fingerprint per layer, kept in the same order as generator.layers(), so a layer index
     * also indexes this list.
     */
    @Unique private List<String> mc3$layerFingerprints = List.of();

    @Redirect(
        method = "applyStep",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/status/ChunkStep;apply("
                + "Lnet/minecraft/world/level/chunk/status/WorldGenContext;"
                + "Lnet/minecraft/util/StaticCache2D;"
                + "Lnet/minecraft/world/level/chunk/ChunkAccess;)"
                + "Ljava/util/concurrent/CompletableFuture;"
        )
    )
    private CompletableFuture<ChunkAccess> mc3$applySelectedBands(
        final ChunkStep step,
        final WorldGenContext context,
        final StaticCache2D<GenerationChunkHolder> cache,
        final ChunkAccess chunk
    ) {
        // Other generators and non-cubic levels get the plain vanilla call, with no synchronous
        // failure handling added.
        if (!(context.generator() instanceof LayeredChunkGenerator generator) || !Cubic.isCubic(level)) {
            return step.apply(context, cache, chunk);
        }
        // True only for the step that the generation pyramid itself uses to reach this target
        // status. A step taken from any other pyramid with the same target is false.
        boolean generationStep = ChunkPyramid.GENERATION_PYRAMID.getStepTo(step.targetStatus()) == step;
        // With band scoping off, only halo scoping can change a step, and only for generation
        // steps at BIOMES or later.
        if (!BandGenerationState.scopesVanillaPipeline(Mc3Config.get())) {
            if (
                generationStep
                    && !step.targetStatus().isBefore(ChunkStatus.BIOMES)
                    && HaloColumnScoping.isEnabled(Mc3Config.get())
            ) {
                // Halo columns either pass through or run the primary layer only,
                // decided once per column by its latch.
                return mc3$applyHaloScopedStep(generator, step, context, cache, chunk);
            }
            return mc3$applyPassThroughStep(step, context, cache, chunk);
        }
        // Statuses before BIOMES, and non-generation steps, are not tracked per layer, so they run
        // unscoped.
        if (!generationStep || step.targetStatus().isBefore(ChunkStatus.BIOMES)) {
            return mc3$applyPassThroughStep(step, context, cache, chunk);
        }

        List<String> fingerprints = mc3$layerFingerprints(generator);
        BandGenerationState state = state(chunk);
        // State is created lazily, with every layer at EMPTY. It is attached to the chunk, and to
        // the wrapped chunk when the chunk is an ImposterProtoChunk.
        if (state == null) {
            state = BandGenerationState.forLayers(
                generator.layers(),
                fingerprints,
                ChunkStatus.EMPTY
            );
            attach(chunk, state);
        }
        // The selection can be empty. The step still runs, with no layers selected.
        int[] selected = selectedLayers(generator, state, fingerprints, step.targetStatus());
        CompletableFuture<ChunkAccess> result;
        // The scope closes as soon as apply returns its future, so it covers only the part of the
        // step that runs before apply returns.
        try (LayeredChunkGenerator.LayerGenerationScope ignored = generator.selectLayers(selected)) {
            result = step.apply(context, cache, chunk);
        } catch (Exception failure) {
            return mc3$containStepFailure(
                step,
                chunk,
                state,
                selected,
                generator,
                fingerprints,
                failure
            );
        }
        // Copied into an effectively final local so the lambda can capture it.
        BandGenerationState selectedState = state;
        // handle turns an asynchronous failure into a normal completion with the original chunk,
        // so the step's own failure never surfaces through this future.
        return result.handle((generated, stepFailure) -> {
            if (stepFailure != null) {
                mc3$containStepFailure(
                    step,
                    chunk,
                    selectedState,
                    selected,
                    generator,
                    fingerprints,
                    stepFailure
                );
                return chunk;
            }
            // The step may return a different object from the input chunk, so the state is
            // attached to the result as well.
            attach(generated, selectedState);
            for (int layerIndex : selected) {
                Layer layer = generator.layers().get(layerIndex);
                // Progress past FEATURES is recorded as FEATURES. For example, a LIGHT target
                // records FEATURES, and a NOISE target records NOISE.
                ChunkStatus durableTarget = step.targetStatus().isAfter(ChunkStatus.FEATURES)
                    ? ChunkStatus.FEATURES
                    : step.targetStatus();
                // advance returning true means the recorded state changed, so the chunk is marked
                // unsaved to persist it.
                if (selectedState.advance(
                    layer,
                    fingerprints.get(layerIndex),
                    durableTarget
                )) {
                    generated.markUnsaved();
                }
            }
            return generated;
        });
    }

    @Unique
    private CompletableFuture<ChunkAccess> mc3$applyHaloScopedStep(
        final LayeredChunkGenerator generator,
        final ChunkStep step,
        final WorldGenContext context,
        final StaticCache2D<GenerationChunkHolder> cache,
        final ChunkAccess chunk
    ) {
        HaloColumnScoping.Access access = HaloColumnScoping.access(chunk);
        int latch = access.mc3$getHaloScopeLatch();
        // A missing holder counts as ticket level Integer.MAX_VALUE. The decision is stored, so
        // later steps on this column reuse it.
        if (latch == HaloColumnScoping.UNDECIDED) {
            // Undecided: decide from the column's current ticket level and keep the result.
            GenerationChunkHolder holder = cache.get(chunk.getPos().x(), chunk.getPos().z());
            int ticketLevel = holder == null ? Integer.MAX_VALUE : holder.getTicketLevel();
            latch = HaloColumnScoping.decideLatch(
                level.getServer().isReady(),
                ticketLevel
            );
            access.mc3$setHaloScopeLatch(latch);
        }
        if (latch == HaloColumnScoping.PASS_THROUGH) {
            return mc3$applyPassThroughStep(step, context, cache, chunk);
        }
        // The step runs with only the primary layer selected.
        try (LayeredChunkGenerator.LayerGenerationScope ignored =
            generator.selectLayers(new int[] {generator.primaryLayerIndex()})) {
            return step.apply(context, cache, chunk);
        } catch (Exception failure) {
            Mc3.LOGGER.error(
                "Generation step {} failed synchronously for {} on the halo-scoped path; "
                    + "failing the step future so the dispatcher survives",
                step.targetStatus(),
                chunk.getPos(),
                failure
            );
            // Unlike the band-scoped path, no quarantine happens here. The failure propagates as a
            // failed future.
            return CompletableFuture.failedFuture(failure);
        }
    }

    /**
     * Runs the vanilla step unchanged; a synchronous failure is logged and
     * turned into a failed step future.
     */
    @Unique
    private CompletableFuture<ChunkAccess> mc3$applyPassThroughStep(
        final ChunkStep step,
        final WorldGenContext context,
        final StaticCache2D<GenerationChunkHolder> cache,
        final ChunkAccess chunk
    ) {
        try {
            return step.apply(context, cache, chunk);
        } catch (Exception failure) {
            Mc3.LOGGER.error(
                "Generation step {} failed synchronously for {} on the vanilla chunk-status " +
                    "path; failing the step future so the dispatcher survives",
                step.targetStatus(),
                chunk.getPos(),
                failure
            );
            return CompletableFuture.failedFuture(failure);
        }
    }

    @Unique
    private CompletableFuture<ChunkAccess> mc3$containStepFailure(
        final ChunkStep step,
        final ChunkAccess chunk,
        final BandGenerationState state,
        final int[] selected,
        final LayeredChunkGenerator generator,
        final List<String> fingerprints,
        final Throwable failure
    ) {
        // Every selected layer is quarantined. The chunk is marked unsaved only when quarantine
        // reports a change.
        for (int layerIndex : selected) {
            if (state.quarantine(generator.layers().get(layerIndex), fingerprints.get(layerIndex))) {
                chunk.markUnsaved();
            }
        }
        Mc3.LOGGER.error(
            "Generation step {} failed for {}; quarantined {} selected band(s) and left "
                + "the column at its last durable status",
            step.targetStatus(),
            chunk.getPos(),
            selected.length,
            failure
        );
        // The chunk comes back unchanged, so the step completes normally. The quarantined layers
        // are then excluded from later selections.
        return CompletableFuture.completedFuture(chunk);
    }

    private int[] selectedLayers(
        final LayeredChunkGenerator generator,
        final BandGenerationState state,
        final List<String> fingerprints,
        final ChunkStatus target
    ) {
        List<Layer> layers = generator.layers();
        List<Integer> selected = new ArrayList<>();
        // BIOMES is selected only for the primary layer, and only while the server is not yet
        // ready. The layer must also be before BIOMES and not quarantined. Once the server is
        // ready, the BIOMES selection is always empty.
        if (target == ChunkStatus.BIOMES) {
            if (!level.getServer().isReady()) {
                int primary = generator.primaryLayerIndex();
                if (
                    state.status(layers.get(primary), fingerprints.get(primary)).isBefore(ChunkStatus.BIOMES)
                        && !state.isQuarantined(layers.get(primary), fingerprints.get(primary))
                ) {
                    selected.add(primary);
                }
            }
        } else {
            // A layer is selected only when its status is exactly the target's parent. For
            // example, a NOISE target, whose parent is BIOMES, selects the layers recorded at
            // BIOMES. Layers behind or ahead of that status are skipped, and so are quarantined
            // layers.
            ChunkStatus parent = target.getParent();
            for (int i = 0; i < layers.size(); i++) {
                if (
                    state.status(layers.get(i), fingerprints.get(i)) == parent
                        && !state.isQuarantined(layers.get(i), fingerprints.get(i))
                ) {
                    selected.add(i);
                }
            }
        }
        // Indices stay in ascending layer order.
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    @Unique
    private synchronized List<String> mc3$layerFingerprints(final LayeredChunkGenerator generator) {
        if (mc3$fingerprintGenerator != generator) {
            mc3$fingerprintGenerator = generator;
            mc3$layerFingerprints = generator.layers().stream()
                .map(layer -> layer.generationFingerprint(level.registryAccess()))
                .toList();
        }
        return mc3$layerFingerprints;
    }

    /**
     * An ImposterProtoChunk with no state of its own falls back to the state of the chunk it
     * wraps.
     */
    private static BandGenerationState state(final ChunkAccess chunk) {
        BandGenerationState state = ((BandGenerationStateAccess) chunk).mc3$getBandGenerationState();
        if (state == null && chunk instanceof ImposterProtoChunk imposter) {
            state = ((BandGenerationStateAccess) imposter.getWrapped()).mc3$getBandGenerationState();
        }
        return state;
    }

    /**
     * Writes to both the given chunk and, for an ImposterProtoChunk, the wrapped chunk, so a later
     * lookup through either one finds the same state.
     */
    private static void attach(final ChunkAccess chunk, final BandGenerationState state) {
        ((BandGenerationStateAccess) chunk).mc3$setBandGenerationState(state);
        if (chunk instanceof ImposterProtoChunk imposter) {
            ((BandGenerationStateAccess) imposter.getWrapped()).mc3$setBandGenerationState(state);
        }
    }
}
