// Stand-in for Minecraft (Profiler): the current thread's profiler; none is recording here.
package net.minecraft.util.profiling;

/** Access to the active profiler. */
public final class Profiler {
	private Profiler() {
	}

	/**
	 * Always the inert filler; Minecraft returns the calling thread's active profiler.
	 */
	public static ProfilerFiller get() {
		return ProfilerFiller.EMPTY;
	}
}
