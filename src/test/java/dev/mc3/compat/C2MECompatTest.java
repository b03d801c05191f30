/*
 * Checks when C2MECompat treats C2ME's aquifer optimisation as disabled: either by a false value
 * in a given c2me.toml or by a system property.
 */
package dev.mc3.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J23: C2ME's aquifer optimisation counts as disabled only by a false system property or config/c2me.toml. */
class C2MECompatTest {
	@Test
	void aquiferOptimisationDisabledBySystemPropertyOrItsTomlSection(@TempDir Path config) throws Exception {
		Path toml = config.resolve("c2me.toml");
		// A missing file does not count as disabled.
		assertFalse(C2MECompat.isAquiferOptimizationDisabled(toml));
		// Only the key inside [vanillaWorldGenOptimizations] counts, so the false under [other] is
		// ignored and the true in that section decides.
		Files.writeString(toml, "[other]\noptimizeAquifer = \"false\"\n[vanillaWorldGenOptimizations]\noptimizeAquifer = \"true\"\n");
		assertFalse(C2MECompat.isAquiferOptimizationDisabled(toml));
		// Leading spaces before the key are accepted.
		Files.writeString(toml, "[vanillaWorldGenOptimizations]\n  optimizeAquifer = \"false\"\n");
		assertTrue(C2MECompat.isAquiferOptimizationDisabled(toml));

		System.setProperty("c2me.opts.worldgen.vanilla.optimizeAquifer", "false");
		try {
			// The property alone is enough, even with no file at the given path.
			assertTrue(C2MECompat.isAquiferOptimizationDisabled(config.resolve("absent.toml")));
		} finally {
			// Cleared in finally, so the property does not leak into other tests.
			System.clearProperty("c2me.opts.worldgen.vanilla.optimizeAquifer");
		}
		// Without C2ME's module the check passes whatever the settings.
		C2MECompat.init();
	}
}
