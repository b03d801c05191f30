// Stand-in for BlueMap (key): a namespaced id.
package de.bluecolored.bluemap.core.util;

public interface Key {
	/** {@code namespace:value}. */
	String getFormatted();
}
