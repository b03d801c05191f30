// Stand-in for Minecraft (client): the game client with its options, level, player, screen and game-thread tasks.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.PacketProcessor;

import org.jspecify.annotations.Nullable;

public class Minecraft {
	private static @Nullable Minecraft instance;

	public final Options options;
	public final Font font = new Font();
	public final Gui gui = new Gui(this);
	public final GameRenderer gameRenderer = new GameRenderer();
	public final LevelRenderer levelExtractor = new LevelRenderer();
	public @Nullable ClientLevel level;
	public @Nullable LocalPlayer player;
	public @Nullable Screen screen;
	/** The integrated server of a single-player game, set by whoever starts it. */
	public @Nullable IntegratedServer singleplayerServer;
	private final Thread gameThread;
	private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
	private final PacketProcessor packetProcessor = new PacketProcessor();

	/** The client created last becomes the instance; the creating thread is its game thread. */
	public Minecraft(final Options options) {
		this.options = options;
		this.gameThread = Thread.currentThread();
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == this.gameThread;
	}

	public @Nullable IntegratedServer getSingleplayerServer() {
		return this.singleplayerServer;
	}

	public PacketProcessor packetProcessor() {
		return this.packetProcessor;
	}

	/** Queues a task for the game thread. */
	public void execute(final Runnable task) {
		this.pendingTasks.add(task);
	}

	/** Runs the queued tasks, in order, on the calling (game) thread. */
	public void runAllTasks() {
		for (Runnable task; (task = this.pendingTasks.poll()) != null;) {
			task.run();
		}
	}

	/** Makes the screen the current one; the caller lays it out with {@link Screen#init(int, int)}. */
	public void setScreenAndShow(final Screen screen) {
		this.screen = screen;
	}
}
