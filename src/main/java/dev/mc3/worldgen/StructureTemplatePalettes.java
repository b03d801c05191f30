package dev.mc3.worldgen;

import java.util.function.Supplier;

/**
 * Serializes access to a structure template palette by running it while holding the palette's monitor.
 */
public final class StructureTemplatePalettes {

	private StructureTemplatePalettes() {
	}

	public static <T> T guarded(Object palette, Supplier<T> access) {
		synchronized (palette) {
			return access.get();
		}
	}
}
