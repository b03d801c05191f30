/*
 * Redirects three natural-spawning steps for worlds built by a LayeredChunkGenerator or for cubic
 * server levels. Mob lists come from the layered generator, with a fortress-only list inside
 * loaded fortress bounds. A candidate position fails unless CubicNaturalSpawning finds a
 * referenced resident envelope around it. Random spawn positions are sampled by
 * CubicNaturalSpawning, and the vanilla sampler is used when it yields null. Each hook returns
 * early and leaves vanilla behaviour in place for other generators or non-server levels.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.CubicNaturalSpawning;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMixin {
    /**
     * For layered generators the vanilla mob list is never computed, because one of the two
     * setReturnValue calls below always cancels it.
     */
    @Inject(method = "mobsAt", at = @At("HEAD"), cancellable = true)
    private static void mc3$filterLayeredFortressSpawns(
            ServerLevel level,
            StructureManager structureManager,
            ChunkGenerator generator,
            MobCategory category,
            BlockPos pos,
            Holder<Biome> biome,
            CallbackInfoReturnable<WeightedList<MobSpawnSettings.SpawnerData>> cir
    ) {
        if (!(generator instanceof LayeredChunkGenerator layered)) {
            return;
        }
        // The fortress check runs first so that, inside fortress bounds, fortress enemies replace
        // the biome list; they are filtered per layer for this category and position.
        if (CubicNaturalSpawning.isInNetherFortressBoundsIfLoaded(pos, level, category, structureManager, layered)) {
            cir.setReturnValue(layered.filterLayerMobsAt(
                    NetherFortressStructure.FORTRESS_ENEMIES,
                    category,
                    pos
            ));
            return;
        }
        // A null biome holder is resolved from the level at pos before the generator is asked.
        cir.setReturnValue(layered.getMobsAt(biome != null ? biome : level.getBiome(pos), structureManager, category, pos));
    }

    @Inject(method = "isValidSpawnPostitionForType", at = @At("HEAD"), cancellable = true)
    private static void mc3$rejectMissingCubeSpawnCandidate(
            ServerLevel level,
            MobCategory category,
            StructureManager structureManager,
            ChunkGenerator generator,
            MobSpawnSettings.SpawnerData data,
            BlockPos.MutableBlockPos pos,
            double distance,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only a failing check is forced, so a passing candidate goes on through the vanilla
        // position tests.
        if (generator instanceof LayeredChunkGenerator
                && !CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(level, pos)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getRandomPosWithin", at = @At("HEAD"), cancellable = true)
    private static void mc3$samplePlayerCentredY(
            Level level,
            LevelChunk chunk,
            CallbackInfoReturnable<BlockPos> cir
    ) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        BlockPos position = CubicNaturalSpawning.randomPosition(serverLevel, chunk);
        // A null position means CubicNaturalSpawning offered no sample, so the vanilla random
        // position is used instead.
        if (position != null) {
            cir.setReturnValue(position);
        }
    }
}
