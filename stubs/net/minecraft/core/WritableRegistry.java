// Stand-in for Minecraft (writable registry): a registry that takes new entries.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface WritableRegistry<T> extends Registry<T> {
	void register(Identifier key, T value);
}
