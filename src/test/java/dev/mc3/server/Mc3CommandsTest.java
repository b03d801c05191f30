/*
 * Drives the mod's commands through the server's command dispatcher: mc3pregen start, stop and
 * status with its resume file and stored cubes, mc3 profile start, status and stop with its
 * report, and mc3truecubic status. Each test builds a host server with the commands registered and
 * the overworld loaded. It runs lines from a console source and reads the last message sent.
 * Pregeneration is driven by running server tasks and firing end-of-tick events until the status
 * leaves its running form.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6, J7, J8: command lines dispatched through the commands the mod registers, on the host example's server. */
class Mc3CommandsTest {
	/**
	 * Every message from every command run on this test instance, in order; run returns the
	 * newest, and the truecubic test compares the whole list.
	 */
	private final List<String> output = new ArrayList<>();

	private MinecraftServer server(Path world) throws Exception {
		MinecraftServer server = HostWorld.server(world);
		// Commands are registered by invoking the mod's registration callback with an empty build
		// context, as for an integrated server.
		CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
				new CommandBuildContext() {}, Commands.CommandSelection.INTEGRATED);
		ServerLevelEvents.LOAD.invoker().onLevelLoad(server, server.overworld());
		return server;
	}

	/** Runs a console line and returns its last output line. */
	private String run(MinecraftServer server, String line) {
		return run(server, line, Commands.LEVEL_GAMEMASTERS);
	}

	/** Runs a line from a source of the given permission level and returns its last output line. */
	private String run(MinecraftServer server, String line, int permission) {
		// The consumer collects every message, and the permission level decides which commands the
		// source can reach.
		server.getCommands().performPrefixedCommand(new CommandSourceStack(message -> output.add(message.getString()),
				server.overworld(), server, null).withPermission(permission), line);
		// Throws NoSuchElementException if nothing has ever been sent.
		return output.getLast();
	}

	/** Ticks the overworld as the host does until the pregeneration has an outcome. */
	private String pregenerate(MinecraftServer server) {
		ServerLevel level = server.overworld();
		for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; ) {
			server.runAllTasks();
			ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
			// A status that still begins with MC3-PREGEN-STATUS means the task is running; any
			// other text ends the loop.
			if (!CubePregenerator.status(level).startsWith("MC3-PREGEN-STATUS")) {
				break;
			}
		}
		return run(server, "mc3pregen status");
	}

	private static long storedCubes(Path world) throws IOException {
		// Counts cube files, named with a "c." prefix, anywhere under mc3/cubes.
		try (Stream<Path> files = Files.walk(world.resolve("mc3/cubes"))) {
			return files.filter(file -> file.getFileName().toString().startsWith("c.")).count();
		}
	}

	@Test
	void pregenStartsStopsStoresAndResumesAfterARestart(@TempDir Path world) throws Exception {
		MinecraftServer server = server(world);
		Path resume = world.resolve("mc3/pregen.dat");
		assertEquals("no pregeneration task has run in this level", run(server, "mc3pregen status"));
		// At permission level 0 the command is not reachable at all, and no resume file appears.
		assertTrue(run(server, "mc3pregen start 0 0 1 -1 1", 0).startsWith("Unknown or incomplete command"));
		assertFalse(Files.exists(resume));
		// Radius 1 around column (0, 0) gives a 3 by 3 square of 9 columns, and starting writes
		// the resume file.
		assertTrue(run(server, "mc3pregen start 0 0 1 -1 1").startsWith("MC3-PREGEN-STATUS columns=0/9"));
		assertTrue(Files.exists(resume));
		// A second start is refused while a task runs, and stopping deletes the resume file.
		assertTrue(run(server, "mc3pregen start 4 4 1 0 0").startsWith("a pregeneration task is already running"));
		assertTrue(run(server, "mc3pregen stop").startsWith("MC3-PREGEN-STOPPED"));
		assertFalse(Files.exists(resume));
		assertEquals("no pregeneration task is running in this level", run(server, "mc3pregen stop"));

		// 3x3 columns of cubes -1..1, generated over ticks and stored on save.
		run(server, "mc3pregen start 0 0 1 -1 1");
		// 9 columns of cubes -1 to 1, three cubes each, make 27 cubes, all written on save; a
		// finished task leaves no resume file.
		assertTrue(pregenerate(server).startsWith("MC3-PREGEN-COMPLETE columns=9/9 cubes=27"));
		ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(server, true, false);
		assertEquals(27, storedCubes(world));
		assertFalse(Files.exists(resume));

		// A task paused by the level's unload resumes from its file on the next server's ticks.
		run(server, "mc3pregen start 5 5 1 0 0");
		ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, server.overworld());
		assertTrue(Files.exists(resume));
		// A new server on the same folder picks the file up and runs the task to the end.
		MinecraftServer restarted = server(world);
		assertTrue(pregenerate(restarted).startsWith("MC3-PREGEN-COMPLETE columns=9/9 cubes=9"));
		ServerLevelEvents.UNLOAD.invoker().onLevelUnload(restarted, restarted.overworld());
	}

	@Test
	void profileWritesItsReportAndRefusesDoubleStartAndIdleStop(@TempDir Path world) throws Exception {
		MinecraftServer server = server(world);
		assertEquals("MC³ profiling is not running.", run(server, "mc3 profile stop"));
		// Permission level 0 cannot reach the profile command.
		assertTrue(run(server, "mc3 profile start 30", 0).startsWith("Unknown or incomplete command"));
		assertTrue(run(server, "mc3 profile start 30").startsWith("MC³ profiling started for 30 seconds"));
		assertEquals("MC³ profiling is already running.", run(server, "mc3 profile start 5"));
		assertTrue(run(server, "mc3 profile status").startsWith("MC³ profiling: "));
		String saved = run(server, "mc3 profile stop");
		// The stop message reads "MC³ profile saved: <recording> + <report>", so the report path
		// follows the last " + " and the recording path lies between the prefix and it.
		Path report = Path.of(saved.substring(saved.lastIndexOf(" + ") + 3));
		Path jfr = Path.of(saved.substring("MC³ profile saved: ".length(), saved.lastIndexOf(" + ")));
		assertTrue(report.getFileName().toString().startsWith("mc3-report-"));
		assertTrue(Files.readString(report).contains("\"schemaVersion\": 2"));
		// Both files are deleted once checked.
		Files.delete(report);
		Files.delete(jfr);
		assertEquals("MC³ profiling is not running.", run(server, "mc3 profile stop"));
	}

	@Test
	void trueCubicStatusReportsTheLevelsState(@TempDir Path world) throws Exception {
		MinecraftServer server = server(world);
		run(server, "mc3truecubic status");
		// On a fresh level there is no generation and there are no repository entries,
		// pregeneration tasks or spawn bands.
		assertEquals(List.of("[MC3] minecraft:overworld cubic true",
				"[MC3 srv] gen 0 active / 0 queued | repo 0 allocated / 0 referenced, 0 terminal failures",
				"[MC3] canonical sections " + CanonicalChunkSections.canonicalCount(),
				"[MC3] pregen active false, spawn bands active false"), output);
		ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, server.overworld());
	}
}
