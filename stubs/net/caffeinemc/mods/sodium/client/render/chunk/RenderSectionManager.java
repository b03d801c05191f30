// Stand-in for Sodium (render section manager): records the section add, remove and rebuild calls made on it.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.ArrayList;
import java.util.List;

public class RenderSectionManager {
	/** One call made on the manager, by method name and section coordinates. */
	public record Call(String method, int x, int y, int z, boolean important) {
	}

	private final List<Call> calls = new ArrayList<>();

	public void onSectionAdded(final int x, final int y, final int z) {
		this.calls.add(new Call("onSectionAdded", x, y, z, false));
	}

	public void onSectionRemoved(final int x, final int y, final int z) {
		this.calls.add(new Call("onSectionRemoved", x, y, z, false));
	}

	public void scheduleRebuild(final int x, final int y, final int z, final boolean important) {
		this.calls.add(new Call("scheduleRebuild", x, y, z, important));
	}

	public List<Call> calls() {
		return this.calls;
	}
}
