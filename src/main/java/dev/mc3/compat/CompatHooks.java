package dev.mc3.compat;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.cube.CubePos;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;

/**
 * Single dispatch point for every third-party compat handler MC³ ships. Each compat handler lives
 * in its own class so a missing dependency never breaks class loading here — we look up each
 * handler reflectively once, cache the {@link Method}, and disable (with a warning) any handler
 * whose lookup or invocation failed.
 *
 * <p>Adding a new compat handler:</p>
 * <ol>
 *   <li>Create a final class for the mod under {@code dev.mc3.compat.<modid>}.</li>
 *   <li>Add a {@link Handler} entry below.</li>
 *   <li>Make sure the handler exposes matching static methods.</li>
 * </ol>
 *
 * <p>The reflection lookup is amortized via {@link #METHOD_CACHE}.</p>
 */
public final class CompatHooks {
    private CompatHooks() {}

    private record Handler(String modId, String className) {}

    private static final Handler VOXY = new Handler("voxy", "dev.mc3.compat.voxy.VoxyCompat");
    private static final Handler SODIUM = new Handler("sodium", "dev.mc3.compat.sodium.SodiumCompat");

    private static final Handler[] HANDLERS = {VOXY, SODIUM};

    /** Cached static methods per (handler, method) — avoid Class.forName / getMethod per cube. */
    private static final ConcurrentHashMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /** Set of handlers we've permanently disabled after a NoSuchMethod / classload failure. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    /** Dispatched on every cube apply. Cheap when no compat handlers are loaded. */
    public static void onCubeApplied(ClientLevel level,
                                     CubePos cube,
                                     LevelChunkSection section,
                                     @Nullable DataLayer sky,
                                     @Nullable DataLayer block) {
        dispatch("onCubeApplied",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class,
                        DataLayer.class, DataLayer.class},
                level, cube, section, sky, block);
    }

    // ---- Voxy-specific hooks ----

    /** Forwards a cube apply to the Voxy handler only. */
    public static void onVoxyIngest(ClientLevel level,
                                    CubePos cube,
                                    LevelChunkSection section,
                                    @Nullable DataLayer sky,
                                    @Nullable DataLayer block) {
        dispatch(VOXY, "onCubeApplied",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class,
                        DataLayer.class, DataLayer.class},
                level, cube, section, sky, block);
    }

    /** Dispatched when a cube is forgotten on the client. */
    public static void onCubeForgot(ClientLevel level, CubePos cube) {
        dispatch("onCubeForgot",
                new Class<?>[]{ClientLevel.class, CubePos.class},
                level, cube);
    }

    /** Dispatched when light data for a cube arrives. */
    public static void onCubeLight(ClientLevel level,
                                   CubePos cube,
                                   LevelChunkSection section,
                                   @Nullable DataLayer sky,
                                   @Nullable DataLayer block) {
        dispatch("onCubeLight",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class,
                        DataLayer.class, DataLayer.class},
                level, cube, section, sky, block);
    }

    /** True when Voxy is loaded and its handler has not been disabled. */
    public static boolean isVoxyActive() {
        return FabricLoader.getInstance().isModLoaded(VOXY.modId()) && !FAILED.contains(VOXY.className());
    }

    /** Per-cube-change hook forwarded to the Voxy handler. */
    public static void onVoxyCubeChanged(ClientLevel level,
                                         CubePos cube,
                                         LevelChunkSection section,
                                         @Nullable DataLayer sky,
                                         @Nullable DataLayer block,
                                         boolean becameNonEmpty) {
        dispatch(VOXY, "onCubeChanged",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class,
                        DataLayer.class, DataLayer.class, boolean.class},
                level, cube, section, sky, block, becameNonEmpty);
    }

    public static void onSodiumCubeChanged(ClientLevel level,
                                           CubePos cube,
                                           LevelChunkSection section,
                                           @Nullable DataLayer sky,
                                           @Nullable DataLayer block,
                                           boolean becameNonEmpty) {
        dispatch(SODIUM, "onCubeChanged",
                new Class<?>[]{ClientLevel.class, CubePos.class, LevelChunkSection.class,
                        DataLayer.class, DataLayer.class, boolean.class},
                level, cube, section, sky, block, becameNonEmpty);
    }

    private static void dispatch(String method, Class<?>[] sig, Object... args) {
        for (Handler handler : HANDLERS) {
            dispatch(handler, method, sig, args);
        }
    }

    private static void dispatch(Handler handler, String method, Class<?>[] sig, Object... args) {
        if (!FabricLoader.getInstance().isModLoaded(handler.modId())) return;
        if (FAILED.contains(handler.className())) return;
        try {
            Method m = METHOD_CACHE.computeIfAbsent(handler.className() + "#" + method, k -> {
                try {
                    Class<?> cls = Class.forName(handler.className());
                    return cls.getMethod(method, sig);
                } catch (ReflectiveOperationException | NoClassDefFoundError e) {
                    // A null result is turned into NoSuchMethodException below and records FAILED.
                    return null;
                }
            });
            if (m == null) throw new NoSuchMethodException(handler.className() + "#" + method);
            m.invoke(null, args);
        } catch (ReflectiveOperationException | NoClassDefFoundError e) {
            FAILED.add(handler.className());
            Mc3.LOGGER.warn("Compat hook {} for mod '{}' disabled after failure: {}",
                    method, handler.modId(), e.toString());
            if (Mc3Config.get().debugCubeTraffic) {
                Mc3.LOGGER.debug("Compat hook failure detail", e);
            }
        }
    }
}
