// Stand-in for Minecraft (id map): a two-way map between values and small int ids.
package net.minecraft.core;

import org.jspecify.annotations.Nullable;

public interface IdMap<T> extends Iterable<T> {
	int DEFAULT = -1;

	int getId(T value);

	@Nullable T byId(int id);

	int size();
}
