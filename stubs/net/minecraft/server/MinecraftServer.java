// Stand-in for Minecraft (server): the levels, players, commands and world folder of a running server.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer implements CommandSource {
	/** Console commands run with every permission. */
	private static final int CONSOLE_PERMISSION_LEVEL = 4;

	protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final Path worldFolder;
	private final Commands commands = new Commands();
	private final PlayerList playerList;

	protected MinecraftServer(final Path worldFolder, final int viewDistance) {
		this.worldFolder = worldFolder;
		this.playerList = new PlayerList(this, viewDistance);
	}

	public Iterable<ServerLevel> getAllLevels() {
		return this.levels.values();
	}

	public ServerLevel overworld() {
		return this.levels.get(Level.OVERWORLD);
	}

	public PlayerList getPlayerList() {
		return this.playerList;
	}

	/** False: the stand-in host runs an integrated server. */
	public boolean isDedicatedServer() {
		return false;
	}

	public Commands getCommands() {
		return this.commands;
	}

	public Path getWorldPath(final LevelResource resource) {
		return this.worldFolder.resolve(resource.id()).normalize();
	}

	/** The console's command source, in the overworld. */
	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, overworld(), CONSOLE_PERMISSION_LEVEL, this, null);
	}

	/** Console output. */
	@Override
	public void sendSystemMessage(final Component message) {
		System.out.println(message.getString());
	}
}
