/*
 * Hooks BlueMap's per-world chunk lookup so that requests are answered from a per-instance map of
 * cube-backed chunk views. This happens only when a server is running and the world folder and
 * dimension resolve to a cubic level that has a cube repository. The matching level is resolved
 * once per server object and kept in a volatile field; a different server object triggers a fresh
 * scan and empties the map. BlueMap's own invalidation calls are mirrored onto the map, either
 * whole or per column. Exceptions inside the redirect are logged, and BlueMap's normal read then
 * proceeds.
 */
package dev.mc3.mixin.bluemap;

import de.bluecolored.bluemap.core.util.Key;
import de.bluecolored.bluemap.core.world.Chunk;

import dev.mc3.Mc3;
import dev.mc3.api.Cubic;
import dev.mc3.compat.bluemap.BlueMapCompat;
import dev.mc3.compat.bluemap.Mc3BlueMapChunk;
import dev.mc3.server.LevelCubeRepository;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redirect BlueMap's MCA chunk reads to MC³ cubes.
 * <p>
 * This mixin intercepts {@code MCAWorld.getChunk(cx, cz)} at HEAD and returns a cached
 * {@link Mc3BlueMapChunk} view backed by the level's cube repository instead.
 * <p>
 * Activation is gated on a live cubic {@link ServerLevel} whose {@code LevelResource.ROOT}
 * matches the {@code MCAWorld} working directory and whose dimension matches BlueMap's;
 * anything else defers to BlueMap untouched.
 */
@Mixin(targets = "de.bluecolored.bluemap.core.world.mca.MCAWorld", remap = false)
public abstract class MCAWorldMixin {
    @Unique
    private static final int MC3$CHUNK_CACHE_LIMIT = 4096;

    @Unique
    private volatile BlueMapCompat.CubicLevelResolution mc3$resolution;

    @Unique
    private volatile ConcurrentHashMap<Long, Mc3BlueMapChunk> mc3$chunkCache;

    @Inject(method = "getChunk", at = @At("HEAD"), cancellable = true, remap = false)
    private void mc3$redirectToCubes(int x, int z, CallbackInfoReturnable<Chunk> cir) {
        if (!BlueMapCompat.isEnabled()) {
            return;
        }

        try {
            MinecraftServer server = getCurrentMinecraftServer();
            if (server == null) {
                return;
            }

            ServerLevel level = mc3$resolveCubicLevel(server);
            if (level == null) {
                return;
            }

            LevelCubeRepository repo = LevelCubeRepository.getIfPresentOrNull(level);
            if (repo == null) {
                return;
            }

            ConcurrentHashMap<Long, Mc3BlueMapChunk> cache = mc3$chunkCache();
            // Bound the cache: once it reaches the limit it is cleared and refilled on demand.
            if (cache.size() >= MC3$CHUNK_CACHE_LIMIT) {
                cache.clear();
            }
            // Keyed on the packed column, so concurrent requests for the same (x, z) get one
            // shared view until it is invalidated or the map is cleared.
            cir.setReturnValue(cache.computeIfAbsent(
                    ChunkPos.pack(x, z),
                    ignored -> new Mc3BlueMapChunk(level, repo, x, z)));
        } catch (Exception e) {
            // A failed cube lookup falls back to BlueMap's own chunk read instead of propagating
            // out of getChunk.
            BlueMapCompat.logRedirectFailure(e);
        }
    }

    @Inject(method = "invalidateChunkCache()V", at = @At("HEAD"), remap = false)
    private void mc3$invalidateAllCachedCubeChunks(CallbackInfo ci) {
        ConcurrentHashMap<Long, Mc3BlueMapChunk> cache = mc3$chunkCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Inject(method = "invalidateChunkCache(II)V", at = @At("HEAD"), remap = false)
    private void mc3$invalidateCachedCubeChunk(int x, int z, CallbackInfo ci) {
        ConcurrentHashMap<Long, Mc3BlueMapChunk> cache = mc3$chunkCache;
        if (cache != null) {
            cache.remove(ChunkPos.pack(x, z));
        }
    }

    @Shadow(remap = false)
    public abstract Path getWorldFolder();

    @Shadow(remap = false)
    public abstract Key getDimension();

    @Unique
    private ServerLevel mc3$resolveCubicLevel(MinecraftServer server) {
        BlueMapCompat.CubicLevelResolution current = mc3$resolution;
        // The server is compared by identity, so a new server instance in the same JVM forces a
        // rescan.
        if (current != null && current.server() == server) {
            return current.level();
        }

        ServerLevel resolved = null;
        Path serverRoot = server.getWorldPath(LevelResource.ROOT);
        if (worldPathMatches(getWorldFolder(), serverRoot)) {
            String dimensionKey = getDimension().getFormatted();
            // Stops at the first level whose dimension identifier equals BlueMap's formatted key;
            // if that level is not cubic, the result stays null and no other level is tried.
            for (ServerLevel level : server.getAllLevels()) {
                if (!level.dimension().identifier().toString().equals(dimensionKey)) {
                    continue;
                }
                if (Cubic.isCubic(level)) {
                    resolved = level;
                }
                break;
            }
        }

        // Views built against a previous server's level would be stale, so the map is emptied
        // whenever resolution is redone.
        ConcurrentHashMap<Long, Mc3BlueMapChunk> cache = mc3$chunkCache;
        if (cache != null) {
            cache.clear();
        }
        mc3$resolution = new BlueMapCompat.CubicLevelResolution(server, resolved);
        return resolved;
    }

    @Unique
    private ConcurrentHashMap<Long, Mc3BlueMapChunk> mc3$chunkCache() {
        ConcurrentHashMap<Long, Mc3BlueMapChunk> cache = mc3$chunkCache;
        if (cache == null) {
            // Double-checked locking on the volatile field makes racing threads publish and share
            // a single map instance.
            synchronized (this) {
                cache = mc3$chunkCache;
                if (cache == null) {
                    cache = new ConcurrentHashMap<>();
                    mc3$chunkCache = cache;
                }
            }
        }
        return cache;
    }

    private static MinecraftServer getCurrentMinecraftServer() {
        try {
            return Mc3.getCurrentServer();
        } catch (Exception e) {
            Mc3.LOGGER.debug("BlueMap cube redirect found no running server", e);
            return null;
        }
    }

    private static boolean worldPathMatches(Path bluemapPath, Path serverPath) {
        try {
            // Both sides are made absolute and normalized, so a relative path or one like world/./
            // still equals the server root.
            return bluemapPath.toAbsolutePath().normalize().equals(serverPath.toAbsolutePath().normalize());
        } catch (Exception e) {
            Mc3.LOGGER.warn("BlueMap world-path comparison failed; refusing the cube redirect", e);
            return false;
        }
    }
}
