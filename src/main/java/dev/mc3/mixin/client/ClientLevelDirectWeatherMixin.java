/*
 * Connects direct-sky exposure to client lighting and weather on cubic levels. As a
 * DirectSkyExposureCache listener, it collects the section Y values whose exposure changed for
 * each chunk column. It keeps at most one light-update task pending, and that task takes the
 * collected map and marks each contiguous Y run dirty with a single call. Separately, two hooks in
 * tickWeatherEffects scale rain particle density by the exposure at the camera and place particles
 * on a local surface relative to the camera height.
 */
package dev.mc3.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.mc3.client.CubicClientState;
import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.lighting.DirectSkyExposureCache;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientLevel.class)
public abstract class ClientLevelDirectWeatherMixin implements DirectSkyExposureCache.UpdateListener {

    /**
     * Maps a packed chunk position to its set of dirty section Ys. It is created lazily and handed
     * off whole to the flush, which resets it to null.
     */
    @Unique private Long2ObjectOpenHashMap<IntOpenHashSet> mc3$directSkyDirtySections;
    /**
     * True while a flush task is queued and has not yet taken the map, so further changes only add
     * to the pending sets.
     */
    @Unique private boolean mc3$directSkyDrainQueued;

    /**
     * Record the changed section range when a cube's direct-sky exposure changes and
     * queue a single light-update task that marks all recorded sections dirty.
     */
    @Override
    public void mc3$directSkyChanged(ChunkPos chunkPos, int minSectionY, int maxSectionY) {
        ClientLevel level = (ClientLevel) (Object) this;
        boolean enqueue = false;
        // The map and the flag are touched only under this lock, which is shared with the flush.
        // Each change therefore either lands in the map that the pending task will take, or queues
        // a new task; the task itself is queued after the lock is released.
        synchronized (this) {
            if (mc3$directSkyDirtySections == null) {
                mc3$directSkyDirtySections = new Long2ObjectOpenHashMap<>();
            }
            long packedChunk = chunkPos.pack();
            IntOpenHashSet sections = mc3$directSkyDirtySections.get(packedChunk);
            if (sections == null) {
                sections = new IntOpenHashSet();
                mc3$directSkyDirtySections.put(packedChunk, sections);
            }
            // Example: minSectionY 2 and maxSectionY 4 add 2, 3 and 4. A min above the max adds
            // nothing but still leaves an empty set for the chunk.
            for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                sections.add(sectionY);
            }
            if (!mc3$directSkyDrainQueued) {
                mc3$directSkyDrainQueued = true;
                enqueue = true;
            }
        }
        if (enqueue) {
            level.queueLightUpdate(() -> mc3$flushDirectSkyDirtySections(level));
        }
    }

    @Unique
    private void mc3$flushDirectSkyDirtySections(ClientLevel level) {
        Long2ObjectOpenHashMap<IntOpenHashSet> dirty;
        // Swapping out the map and clearing the flag together means any change arriving during the
        // flush starts a fresh map and queues another task.
        synchronized (this) {
            dirty = mc3$directSkyDirtySections;
            mc3$directSkyDirtySections = null;
            mc3$directSkyDrainQueued = false;
        }
        if (dirty == null) {
            return;
        }
        dirty.long2ObjectEntrySet().forEach(entry -> {
            ChunkPos chunkPos = ChunkPos.unpack(entry.getLongKey());
            int[] sections = entry.getValue().toIntArray();
            // An empty set comes from a change whose min exceeded its max.
            if (sections.length == 0) {
                return;
            }
            Arrays.sort(sections);
            int rangeStart = sections[0];
            int previous = rangeStart;
            // The loop runs one step past the last index so the final run is also flushed.
            // Example: sorted sections 1, 2, 3, 7 give dirty ranges 1 to 3 and then 7 to 7.
            for (int index = 1; index <= sections.length; index++) {
                if (index < sections.length && sections[index] == previous + 1) {
                    previous = sections[index];
                    continue;
                }
                // Covers a single chunk column, with the same x and z as both bounds, over the
                // sections from rangeStart to previous inclusive.
                level.setSectionRangeDirty(
                        chunkPos.x(), rangeStart,
                        chunkPos.z(), chunkPos.x(),
                        previous, chunkPos.z());
                if (index < sections.length) {
                    rangeStart = sections[index];
                    previous = rangeStart;
                }
            }
        });
    }

    /**
     * Scale the rain-particle density by direct-sky exposure at the camera.
     */
    @ModifyExpressionValue(method = "tickWeatherEffects", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getRainLevel(F)F"))
    private float mc3$gradeWeatherParticles(float original) {
        ClientLevel level = (ClientLevel) (Object) this;
        if (!CubicClientState.isCubic(level)) {
            return original;
        }
        // Exposure is sampled at the camera's block rather than at any particle position.
        BlockPos cameraPos = Minecraft.getInstance().gameRenderer.mainCamera().blockPosition();
        return original * DirectSkyExposure.factorForCubic(level, cameraPos);
    }

    /**
     * Substitute the local surface relative to the camera height for the column's
     * heightmap top, so weather particles are not placed by the column's global top.
     */
    @Redirect(method = "tickWeatherEffects", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"))
    private BlockPos mc3$localWeatherSurface(ClientLevel level, Heightmap.Types type, BlockPos pos) {
        // The vanilla heightmap position is still computed. It is returned unchanged for non-cubic
        // levels, and on cubic levels its Y is passed to localSurfaceYForCubic together with the
        // camera Y.
        BlockPos original = level.getHeightmapPos(type, pos);
        if (!CubicClientState.isCubic(level)) {
            return original;
        }
        int cameraY = Minecraft.getInstance().gameRenderer.mainCamera().blockPosition().getY();
        int localY = DirectSkyExposure.localSurfaceYForCubic(level, pos.getX(), cameraY, pos.getZ(), original.getY());
        // Only Y is replaced; x and z come from the queried position.
        return new BlockPos(pos.getX(), localY, pos.getZ());
    }
}
