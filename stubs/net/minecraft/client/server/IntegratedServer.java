// Stand-in for Minecraft (integrated server): the server a single-player client runs in its own process.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public abstract class IntegratedServer extends MinecraftServer {
	protected IntegratedServer(final Path worldFolder, final int viewDistance) {
		super(worldFolder, viewDistance);
	}
}
