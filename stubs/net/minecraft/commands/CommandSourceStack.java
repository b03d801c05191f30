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
	private final int permissionLevel;

	/** The console has the highest permission level; a player source starts without operator rights. */
	public CommandSourceStack(final CommandSource source, final ServerLevel level,
			final MinecraftServer server, final @Nullable ServerPlayer player) {
		this(source, level, server, player, player == null ? 4 : 0);
	}

	private CommandSourceStack(final CommandSource source, final ServerLevel level,
			final MinecraftServer server, final @Nullable ServerPlayer player, final int permissionLevel) {
		this.source = source;
		this.level = level;
		this.server = server;
		this.player = player;
		this.permissionLevel = permissionLevel;
	}

	public CommandSourceStack withPermission(final int permissionLevel) {
		return new CommandSourceStack(this.source, this.level, this.server, this.player, permissionLevel);
	}

	public boolean hasPermission(final int level) {
		return this.permissionLevel >= level;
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
		// The broadcast flag is ignored; the game also informs other operators when it is set.
		this.source.sendSystemMessage(message.get());
	}

	public void sendFailure(final Component message) {
		this.source.sendSystemMessage(message);
	}
}
