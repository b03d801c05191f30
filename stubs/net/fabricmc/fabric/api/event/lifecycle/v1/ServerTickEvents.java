// Stand-in for Fabric API (server tick events): the end of each level's tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {
	private ServerTickEvents() {}

	public static final Event<EndLevelTick> END_LEVEL_TICK = EventFactory.createArrayBacked(EndLevelTick.class,
			callbacks -> level -> {
				for (EndLevelTick callback : callbacks) callback.onEndTick(level);
			});

	@FunctionalInterface
	public interface EndLevelTick {
		void onEndTick(ServerLevel level);
	}
}
