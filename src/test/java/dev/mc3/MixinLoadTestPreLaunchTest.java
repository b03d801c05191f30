/*
 * Runs the mixin load test over the mod's mixin configs, then again with a class loader that
 * cannot find ChunkMap. A missing target must throw only when the mc3.mixinLoadTest property is
 * set.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.devtools.MixinLoadTestMain;

import org.junit.jupiter.api.Test;

/** J2: the mixin load test over the mod's own mixin configs. */
class MixinLoadTestPreLaunchTest {
	/** The test's class loader, except that one mixin target cannot be found. */
	private static final ClassLoader WITHOUT_CHUNK_MAP = new ClassLoader(MixinLoadTestPreLaunchTest.class.getClassLoader()) {
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only this one name is hidden; all other classes load through the parent.
			if (name.equals("net.minecraft.server.level.ChunkMap")) {
				throw new ClassNotFoundException(name);
			}
			return super.loadClass(name, resolve);
		}
	};

	@Test
	void loadsEveryTargetAndFailsLoudlyNamingAMissingOneOnlyWhenAsked() throws Exception {
		MixinLoadTestMain.main(new String[0]);
		Thread thread = Thread.currentThread();
		ClassLoader original = thread.getContextClassLoader();
		thread.setContextClassLoader(WITHOUT_CHUNK_MAP);
		try {
			// Without the property, the missing target does not make this throw.
			new MixinLoadTestPreLaunch().onPreLaunch();
			System.setProperty("mc3.mixinLoadTest", "true");
			IllegalStateException failure = assertThrows(IllegalStateException.class,
					() -> new MixinLoadTestPreLaunch().onPreLaunch());
			// The message names the missing class and the exception it caused.
			assertTrue(failure.getMessage().contains("net.minecraft.server.level.ChunkMap (java.lang.ClassNotFoundException"));
		} finally {
			// Restores the property and the context loader even when an assertion fails.
			System.clearProperty("mc3.mixinLoadTest");
			thread.setContextClassLoader(original);
		}
	}
}
