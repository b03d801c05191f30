// Stand-in for Minecraft (id mapper): ids handed out in insertion order, looked up both ways.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class IdMapper<T> implements IdMap<T> {
	private final Map<T, Integer> ids = new IdentityHashMap<>();
	private final List<T> values = new ArrayList<>();

	public void add(final T value) {
		this.ids.put(value, this.values.size());
		this.values.add(value);
	}

	@Override
	public int getId(final T value) {
		final Integer id = this.ids.get(value);
		return id == null ? DEFAULT : id;
	}

	@Override
	public @Nullable T byId(final int id) {
		return id >= 0 && id < this.values.size() ? this.values.get(id) : null;
	}

	@Override
	public int size() {
		return this.values.size();
	}

	@Override
	public Iterator<T> iterator() {
		return this.values.iterator();
	}
}
