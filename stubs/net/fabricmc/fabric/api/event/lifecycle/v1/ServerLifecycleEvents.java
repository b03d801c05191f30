// Stand-in for Fabric API (server lifecycle events): server started, before save, stopping and stopped.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
	private ServerLifecycleEvents() {}

	public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class,
			callbacks -> server -> {
				for (ServerStarted callback : callbacks) callback.onServerStarted(server);
			});

	/** Before the server saves its levels; {@code flush} when the save waits for the writes. */
	public static final Event<BeforeSave> BEFORE_SAVE = EventFactory.createArrayBacked(BeforeSave.class,
			callbacks -> (server, flush, force) -> {
				for (BeforeSave callback : callbacks) callback.onBeforeSave(server, flush, force);
			});

	public static final Event<ServerStopping> SERVER_STOPPING = EventFactory.createArrayBacked(ServerStopping.class,
			callbacks -> server -> {
				for (ServerStopping callback : callbacks) callback.onServerStopping(server);
			});

	public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class,
			callbacks -> server -> {
				for (ServerStopped callback : callbacks) callback.onServerStopped(server);
			});

	@FunctionalInterface
	public interface ServerStarted {
		void onServerStarted(MinecraftServer server);
	}

	@FunctionalInterface
	public interface BeforeSave {
		void onBeforeSave(MinecraftServer server, boolean flush, boolean force);
	}

	@FunctionalInterface
	public interface ServerStopping {
		void onServerStopping(MinecraftServer server);
	}

	@FunctionalInterface
	public interface ServerStopped {
		void onServerStopped(MinecraftServer server);
	}
}
