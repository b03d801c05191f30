// Stand-in for Minecraft (WeightedList): weighted entries.
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;

/** Weighted entries in insertion order. */
public final class WeightedList<E> {
	private final List<Weighted<E>> items;

	private WeightedList(List<Weighted<E>> items) {
		this.items = List.copyOf(items);
	}

	public static <E> WeightedList<E> of() {
		return new WeightedList<>(List.of());
	}

	public static <E> Builder<E> builder() {
		return new Builder<>();
	}

	public List<Weighted<E>> unwrap() {
		return this.items;
	}

	/** Collects entries. */
	public static final class Builder<E> {
		private final List<Weighted<E>> items = new ArrayList<>();

		public Builder<E> add(E value, int weight) {
			// Any weight is kept here, even a negative one; Minecraft's Weighted rejects weights
			// below zero.
			this.items.add(new Weighted<>(value, weight));
			return this;
		}

		public WeightedList<E> build() {
			return new WeightedList<>(this.items);
		}
	}
}
