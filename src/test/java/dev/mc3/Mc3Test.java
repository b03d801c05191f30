/*
 * Checks what start-up leaves behind once the host server fixture has run: a config file in the
 * config directory, the layered chunk generator and biome source in the built-in registries, and a
 * profile status command. It also covers Mc3Config.load against a file that is present, then
 * deleted, then restored.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import dev.mc3.server.HostWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: what {@code Mc3.onInitialize} leaves behind (run once per JVM by the host server fixture, in a fresh run folder). */
class Mc3Test {
	@Test
	void startWritesDefaultConfigOnlyWhenAbsentAndRegistersGeneratorAndCommands(@TempDir Path world) throws Exception {
		// Starting the host server runs the mod's initializer, which the rest of the test relies
		// on.
		HostWorld.server(world);
		Path config = FabricLoader.getInstance().getConfigDir().resolve("mc3.json");
		assertTrue(Files.exists(config));
		Identifier layered = Identifier.fromNamespaceAndPath("mc3", "layered");
		assertTrue(BuiltInRegistries.CHUNK_GENERATOR.containsKey(layered));
		assertTrue(BuiltInRegistries.BIOME_SOURCE.containsKey(layered));

		// A present file is read, never rewritten; an absent one is written again.
		String defaults = Files.readString(config);
		assertTrue(defaults.contains("\"generationMode\""));
		// A minimal hand-written file stands in for a user's config.
		Files.writeString(config, "{\"voxyViewDistance\": 7}");
		Mc3Config.load();
		assertEquals(7, Mc3Config.get().voxyViewDistance);
		// Loading read the value but left the file byte for byte as written.
		assertEquals("{\"voxyViewDistance\": 7}", Files.readString(config));
		Files.delete(config);
		Mc3Config.load();
		// With the file deleted, load writes it again, and the new file holds voxyViewDistance 7.
		assertTrue(Files.readString(config).contains("\"voxyViewDistance\": 7"));
		// Restores the default file and reloads it, so later tests in the same JVM see default
		// settings.
		Files.writeString(config, defaults);
		Mc3Config.load();

		CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {},
				Commands.CommandSelection.INTEGRATED);
		List<String> output = new ArrayList<>();
		// The source collects each message text into output; the other constructor arguments are
		// null.
		dispatcher.execute("mc3 profile status", new CommandSourceStack(m -> output.add(m.getString()), null, null, null));
		assertTrue(output.getFirst().startsWith("MC³ profiling is stopped."));
	}
}
