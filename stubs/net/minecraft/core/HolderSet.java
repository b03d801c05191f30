// Stand-in for Minecraft (HolderSet): a set of registry holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/** An ordered set of holders. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
	boolean contains(Holder<T> holder);

	static <T> HolderSet<T> direct(List<Holder<T>> holders) {
		List<Holder<T>> copy = List.copyOf(holders);
		return new HolderSet<>() {
			@Override
			public boolean contains(Holder<T> holder) {
				return copy.contains(holder);
			}

			@Override
			public Iterator<Holder<T>> iterator() {
				return copy.iterator();
			}
		};
	}
}
