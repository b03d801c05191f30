package dev.mc3.compat;

import dev.mc3.Mc3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Detecting and refusing C2ME's vanilla-worldgen aquifer optimization.
 *
 * <h3>The problem</h3>
 *
 * <p>C2ME's aquifer optimization rewrites {@code NoiseBasedAquifer.computeSubstance} and removes
 * the injection points MC3 needs to keep aquifer anchors correct at cubic depths. With both
 * active, chunk generation fails at the {@code structure_starts} step and world loading freezes
 * on the "Loading terrain" screen.</p>
 *
 * <h3>What we do</h3>
 *
 * <p>Detect the {@code c2me-opts-worldgen-vanilla} module via Fabric Loader, then refuse to launch
 * unless its {@code optimizeAquifer} config value is {@code "false"}. We check both:
 * <ol>
 *   <li>Any system property whose name contains {@code optimizeAquifer} (case-insensitive) with
 *       the value {@code false}.</li>
 *   <li>{@code config/c2me.toml} section {@code [vanillaWorldGenOptimizations]}, line
 *       {@code optimizeAquifer = "false"}.</li>
 * </ol></p>
 *
 * <p>If neither is satisfied we throw — the player should set the config and re-launch. We do not
 * rewrite the toml ourselves.</p>
 */
public final class C2MECompat {
    private C2MECompat() {}

    private static final String MODULE_ID = "c2me-opts-worldgen-vanilla";
    private static final String SECTION = "[vanillaWorldGenOptimizations]";
    private static final String KEY = "optimizeAquifer";

    public static void init() {
        FabricLoader loader = FabricLoader.getInstance();
        if (!loader.isModLoaded(MODULE_ID)) {
            return;
        }
        Path toml = loader.getGameDir().resolve("config").resolve("c2me.toml");
        if (isAquiferOptimizationDisabled(toml)) {
            Mc3.LOGGER.info(
                    "C2ME detected with its aquifer optimisation disabled (optimizeAquifer=false); "
                            + "vanilla aquifer code paths remain, MC3 anchor re-keying applies normally.");
            return;
        }
        throw new RuntimeException(
                "MC3 is incompatible with C2ME's vanilla-worldgen aquifer optimisation. "
                        + "C2ME's rewrite of NoiseBasedAquifer.computeSubstance removes the "
                        + "injection points MC3 needs to keep aquifer anchors correct at cubic "
                        + "depths; with both active, chunk generation fails at structure_starts "
                        + "and world loading freezes on 'Loading terrain'. Set "
                        + "optimizeAquifer = \"false\" under [vanillaWorldGenOptimizations] in "
                        + "config/c2me.toml (or remove C2ME) and restart.");
    }

    static boolean isAquiferOptimizationDisabled(Path c2meToml) {
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            String name = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
            if (name.contains(KEY.toLowerCase(Locale.ROOT))) {
                if ("false".equalsIgnoreCase(String.valueOf(entry.getValue()).trim())) {
                    return true;
                }
            }
        }
        if (!Files.isRegularFile(c2meToml)) {
            return false;
        }
        String content;
        try {
            content = Files.readString(c2meToml);
        } catch (IOException e) {
            return false;
        }
        // Naive section walk: find [vanillaWorldGenOptimizations], then scan up to next [.
        boolean inSection = false;
        for (String rawLine : content.split("\n")) {
            String line = rawLine.trim();
            if (line.startsWith("[")) {
                inSection = line.equalsIgnoreCase(SECTION);
                continue;
            }
            if (!inSection) {
                continue;
            }
            if (line.toLowerCase(Locale.ROOT).startsWith(KEY.toLowerCase(Locale.ROOT))) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String value = line.substring(eq + 1).trim().replace("\"", "");
                return value.equalsIgnoreCase("false");
            }
        }
        return false;
    }
}
