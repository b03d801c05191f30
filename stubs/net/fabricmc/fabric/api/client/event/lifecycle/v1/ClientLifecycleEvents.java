// Stand-in for Fabric API (client lifecycle events): the client stopping.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
	private ClientLifecycleEvents() {}

	public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(ClientStopping.class,
			callbacks -> client -> {
				for (ClientStopping callback : callbacks) callback.onClientStopping(client);
			});

	@FunctionalInterface
	public interface ClientStopping {
		void onClientStopping(Minecraft client);
	}
}
