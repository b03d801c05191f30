// Stand-in for Fabric API (event factory): events backed by an array of callbacks.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class EventFactory {
	private EventFactory() {}

	/** An event whose invoker is rebuilt by {@code invokerFactory} over the callbacks at each registration. */
	public static <T> Event<T> createArrayBacked(final Class<? super T> type, final Function<T[], T> invokerFactory) {
		return new ArrayBacked<>(type, invokerFactory);
	}

	private static final class ArrayBacked<T> extends Event<T> {
		private final Function<T[], T> invokerFactory;
		private T[] listeners;

		@SuppressWarnings("unchecked")
		ArrayBacked(final Class<? super T> type, final Function<T[], T> invokerFactory) {
			this.invokerFactory = invokerFactory;
			this.listeners = (T[]) Array.newInstance(type, 0);
			this.invoker = invokerFactory.apply(this.listeners);
		}

		@Override
		public synchronized void register(final T listener) {
			this.listeners = Arrays.copyOf(this.listeners, this.listeners.length + 1);
			this.listeners[this.listeners.length - 1] = listener;
			this.invoker = this.invokerFactory.apply(this.listeners);
		}
	}
}
