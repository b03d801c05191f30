// Stand-in for Minecraft (command source stack): who runs a command, where, and its output.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class CommandSourceStack {
	private final CommandSource source;
	private final ServerLevel level;
	private final MinecraftServer server;
	private final @Nullable ServerPlayer player;

	public CommandSourceStack(final CommandSource source, final ServerLevel level,
			final MinecraftServer server, final @Nullable ServerPlayer player) {
		this.source = source;
		this.level = level;
		this.server = server;
		this.player = player;
	}

	public MinecraftServer getServer() {
		return this.server;
	}

	public ServerLevel getLevel() {
		return this.level;
	}

	/** The player running the command, or null for the console. */
	public @Nullable ServerPlayer getPlayer() {
		return this.player;
	}

	public void sendSuccess(final Supplier<Component> message, final boolean broadcastToAdmins) {
		this.source.sendSystemMessage(message.get());
	}

	public void sendFailure(final Component message) {
		this.source.sendSystemMessage(message);
	}
}
