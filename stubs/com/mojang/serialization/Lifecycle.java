// Stand-in for the serialization library (Lifecycle): the stable and experimental markers of registered content.
package com.mojang.serialization;

/** Stability marker; the two markers are singletons compared by identity. */
public final class Lifecycle {
	private static final Lifecycle STABLE = new Lifecycle("stable");
	private static final Lifecycle EXPERIMENTAL = new Lifecycle("experimental");

	private final String name;

	private Lifecycle(String name) {
		this.name = name;
	}

	public static Lifecycle stable() {
		return STABLE;
	}

	public static Lifecycle experimental() {
		return EXPERIMENTAL;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
