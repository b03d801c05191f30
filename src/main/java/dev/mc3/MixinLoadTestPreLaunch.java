/*
 * Runs a developer mixin load test during Fabric pre-launch, but only when the system property is
 * set to true. It loads the test class through the thread's context class loader, calls its
 * no-argument main, flushes both output streams and then exits the JVM. Failures escape as
 * unchecked exceptions.
 */
package dev.mc3;

import java.lang.reflect.InvocationTargetException;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class MixinLoadTestPreLaunch implements PreLaunchEntrypoint {
	private static final String ENABLE_PROPERTY = "mc3.mixinLoadTest";
	private static final String TEST_MAIN = "dev.mc3.devtools.MixinLoadTestMain";

	@Override
	public void onPreLaunch() {
		// Boolean.getBoolean is false when the property is absent or is any value other than
		// "true" (case ignored), so normal launches return here at once.
		if (!Boolean.getBoolean(ENABLE_PROPERTY)) return;
		try {
			Class<?> testMain = Class.forName(
					TEST_MAIN,
					true,
					Thread.currentThread().getContextClassLoader());
			testMain.getMethod("main", String[].class).invoke(null, (Object)new String[0]);
			System.out.flush();
			System.err.flush();
			// Do not continue into Minecraft bootstrap after the test has run.
			System.exit(0);
		} catch (InvocationTargetException exception) {
			// The test's own failure arrives wrapped by reflection, so it is unwrapped to let the
			// real exception propagate.
			Throwable cause = exception.getCause();
			if (cause instanceof RuntimeException runtimeException) throw runtimeException;
			if (cause instanceof Error error) throw error;
			throw new RuntimeException("MC3 mixin load test failed", cause);
		} catch (ReflectiveOperationException exception) {
			throw new RuntimeException("Could not start MC3 mixin load test", exception);
		}
	}
}
