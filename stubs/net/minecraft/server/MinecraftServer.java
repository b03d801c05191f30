// Stand-in for Minecraft (server): the levels, players, commands, world folder and task queue of a running server.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

import org.jspecify.annotations.Nullable;

public abstract class MinecraftServer implements CommandSource {
	protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final Path worldFolder;
	private final Commands commands = new Commands();
	private final PlayerList playerList;
	private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
	/** The thread that constructs the server runs its ticks and tasks. */
	private final Thread serverThread = Thread.currentThread();
	private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
	/** Set once the server has started. */
	protected volatile boolean isReady;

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

	public @Nullable ServerLevel getLevel(final ResourceKey<Level> dimension) {
		return this.levels.get(dimension);
	}

	public boolean isReady() {
		return this.isReady;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == this.serverThread;
	}

	/** Queues a task for the server thread. */
	public void execute(final Runnable task) {
		this.pendingTasks.add(task);
	}

	/** Runs the queued tasks on the server thread. */
	public void runAllTasks() {
		for (Runnable task; (task = this.pendingTasks.poll()) != null;) {
			task.run();
		}
	}

	/** Runs queued tasks on the server thread until {@code done} holds. */
	public void managedBlock(final BooleanSupplier done) {
		while (!done.getAsBoolean()) {
			final Runnable task = this.pendingTasks.poll();
			if (task != null) {
				task.run();
			} else {
				Thread.onSpinWait();
			}
		}
	}

	/** The registries the server loaded. */
	public abstract RegistryAccess registryAccess();

	/** The save's world-wide settings. */
	public abstract WorldData getWorldData();

	public StructureTemplateManager getStructureManager() {
		return this.structureTemplateManager;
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
		return new CommandSourceStack(this, overworld(), this, null);
	}

	/** Console output. */
	@Override
	public void sendSystemMessage(final Component message) {
		System.out.println(message.getString());
	}
}
