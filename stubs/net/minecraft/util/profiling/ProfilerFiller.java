// Stand-in for Minecraft (ProfilerFiller): nested named sections of a tick; inert here.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

/** Receives the sections being profiled. */
public interface ProfilerFiller {
	ProfilerFiller EMPTY = new ProfilerFiller() {
	};

	default void push(Supplier<String> name) {
	}

	default void pop() {
	}
}
