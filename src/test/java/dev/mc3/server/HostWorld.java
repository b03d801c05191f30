/*
 * Builds the host example's integrated server on a given world folder. The mod is started first
 * unless its mc3:layered chunk generator is already registered, so it initialises once per JVM
 * however many servers the tests make.
 */
package dev.mc3.server;

import dev.mc3.Mc3;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** The host example's integrated server (mc3:cubic overworld) on a fresh world folder; the mod started once per JVM. */
public final class HostWorld {
	private HostWorld() {}

	public static MinecraftServer server(Path worldFolder) throws ReflectiveOperationException, IOException {
		// The class lock keeps two threads from both finding the generator missing and
		// initialising the mod twice.
		synchronized (HostWorld.class) {
			if (!BuiltInRegistries.CHUNK_GENERATOR.containsKey(Identifier.fromNamespaceAndPath("mc3", "layered"))) {
				System.setProperty("fabric.gameDir", Files.createTempDirectory("mc3-run").toString());
				new Mc3().onInitialize();
			}
		}
		// The server class is nested and looked up by name; its constructor taking the world
		// folder is opened with setAccessible before use.
		Constructor<?> server = Class.forName("net.fabricmc.loader.impl.launch.HostExample$HostServer")
				.getDeclaredConstructor(Path.class);
		server.setAccessible(true);
		return (MinecraftServer) server.newInstance(worldFolder);
	}
}
