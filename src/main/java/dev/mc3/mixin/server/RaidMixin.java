/*
 * Keeps raid wave spawning within referenced, resident cubes in cubic levels. The tick redirect
 * rechecks a cached wave position before reusing it. findRandomSpawnPos is replaced by a version
 * that takes its Y from CubicSpawnerSafety's local surface search around the raid centre's Y.
 * Non-cubic levels keep vanilla behaviour in both hooks.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.server.CubicSpawnerSafety;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Raid.class)
public abstract class RaidMixin {
    /**
     * The largest allowed vertical distance, in blocks, between a spawn Y and the raid centre's Y;
     * it is used both as the surface search radius and as a filter on the result.
     */
    private static final int MC3_RAID_VERTICAL_SEARCH_RADIUS = 96;

    @Shadow private BlockPos center;
    @Shadow private int raidCooldownTicks;

    /*
     * In cubic levels the cached wave position is kept only while the blocks just below and above it
     * are referenced and resident; otherwise the fallback supplier picks a new position.
     */
    @Redirect(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Optional;orElseGet(Ljava/util/function/Supplier;)Ljava/lang/Object;"
            )
    )
    private Object mc3$revalidateCachedWavePosition(
            Optional<?> cachedPosition,
            Supplier<?> fallback,
            ServerLevel level
    ) {
        Object cached = cachedPosition.orElse(null);
        // Outside cubic levels this behaves like orElseGet: the cached value if one is present,
        // otherwise the fallback.
        if (!Cubic.isCubic(level)) {
            return cached != null ? cached : fallback.get();
        }
        if (cached instanceof BlockPos position) {
            if (CubicSpawnerSafety.hasReferencedResidentRange(
                    level, position.getX(), position.getY() - 1, position.getZ(), position.getX(), position.getY() + 1, position.getZ()
            )) {
                return position;
            }
            return fallback.get();
        }
        // Reached when nothing is cached or the cached value is not a BlockPos.
        return fallback.get();
    }

    @Inject(method = "findRandomSpawnPos", at = @At("HEAD"), cancellable = true)
    private void mc3$findResidentLocalSpawnPosition(ServerLevel level, int maxTries, CallbackInfoReturnable<BlockPos> cir) {
        if (!Cubic.isCubic(level)) {
            return;
        }

        // The integer seconds left on the cooldown set the ring radius. For example, 300 ticks
        // give 15 s and howFar = 0.22 × 15 − 0.24 = 3.06, so points lie up to about 98 blocks from
        // the centre, plus a jitter of 0, 3 or 6 blocks on each axis.
        int secondsRemaining = this.raidCooldownTicks / 20;
        float howFar = 0.22F * secondsRemaining - 0.24F;
        RandomSource random = level.getRandom();
        float startAngle = random.nextFloat() * (float) (Math.PI * 2.0D);
        BlockPos.MutableBlockPos spawnPos = new BlockPos.MutableBlockPos();

        for (int attempt = 0; attempt < maxTries; attempt++) {
            // Each attempt turns a further π/8 from a random start angle, so 16 attempts go once
            // around the circle.
            float angle = startAngle + (float) Math.PI * attempt / 8.0F;
            int spawnX = this.center.getX() + Mth.floor(Mth.cos(angle) * 32.0F * howFar) + random.nextInt(3) * Mth.floor(howFar);
            int spawnZ = this.center.getZ() + Mth.floor(Mth.sin(angle) * 32.0F * howFar) + random.nextInt(3) * Mth.floor(howFar);
            OptionalInt localSurface = CubicSpawnerSafety.findLocalSurfaceY(
                    level, Heightmap.Types.WORLD_SURFACE, spawnX, spawnZ,
                    this.center.getY(), MC3_RAID_VERTICAL_SEARCH_RADIUS
            );
            if (localSurface.isEmpty()) {
                continue;
            }
            int spawnY = localSurface.getAsInt();
            // Surfaces more than the radius away from the centre's Y are skipped.
            if (Mth.abs(spawnY - this.center.getY()) > MC3_RAID_VERTICAL_SEARCH_RADIUS) {
                continue;
            }
            // A candidate is accepted when its cubes are resident, it is outside a village or 7 or
            // fewer seconds remain, chunks within 10 blocks each way are loaded, it is entity
            // ticking, and either a ravager may spawn there or it is air above snow.
            spawnPos.set(spawnX, spawnY, spawnZ);

            // The residency check comes first so later probes only read referenced, resident cubes.
            if (CubicSpawnerSafety.hasReferencedResidentRange(
                    level, spawnX, spawnY - 1, spawnZ, spawnX, spawnY + 1, spawnZ
            )
                    && (!level.isVillage(spawnPos) || secondsRemaining <= 7)
                    && level.hasChunksAt(spawnPos.getX() - 10, spawnPos.getZ() - 10, spawnPos.getX() + 10, spawnPos.getZ() + 10)
                    && level.isPositionEntityTicking(spawnPos)
                    && (
                    Raid.RAVAGER_SPAWN_PLACEMENT_TYPE.isSpawnPositionOk(level, spawnPos, EntityTypes.RAVAGER)
                            || (level.getBlockState(spawnPos.below()).is(Blocks.SNOW) && level.getBlockState(spawnPos).isAir())
            )) {
                cir.setReturnValue(spawnPos.immutable());
                return;
            }
        }
        // Returning null after maxTries failures also cancels vanilla, so the vanilla search never
        // runs in cubic levels.
        cir.setReturnValue(null);
    }
}
