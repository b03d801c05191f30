// Stand-in for Minecraft (Util): a monotonic millisecond clock.
package net.minecraft.util;

/** Shared helpers. */
public final class Util {
	private Util() {
	}

	public static long getMillis() {
		return System.nanoTime() / 1_000_000L;
	}
}
