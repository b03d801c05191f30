// Stand-in for Fabric API (event): a callback bus whose invoker calls every registered callback.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
	protected volatile T invoker;

	/** The callback that calls every registered callback in registration order. */
	public final T invoker() {
		return this.invoker;
	}

	/**
	 * Unlike Fabric API, there is no register taking a phase and no phase ordering.
	 */
	public abstract void register(T listener);
}
