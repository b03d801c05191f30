// Stand-in for Minecraft (DynamicGameEventListener): a listener registered in the sections around it; the stand-in
// levels dispatch no game events, so adding and removing register nothing.
package net.minecraft.world.level.gameevent;

import net.minecraft.server.level.ServerLevel;

/** A game event listener that follows its owner. */
public class DynamicGameEventListener<T extends GameEventListener> {
	private final T listener;

	public DynamicGameEventListener(T listener) {
		this.listener = listener;
	}

	public void add(ServerLevel level) {
	}

	public void remove(ServerLevel level) {
	}
}
