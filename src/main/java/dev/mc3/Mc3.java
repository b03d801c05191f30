/*
 * Mod entry point: initialization runs each subsystem's init in a fixed order, with the config
 * loaded right after the C2ME compat hook and before worldgen, server and the remaining compat
 * hooks. It also keeps whatever server was last passed to setCurrentServer in a volatile static,
 * so a server set on one thread is visible to readers on another.
 */
package dev.mc3;

import dev.mc3.compat.C2MECompat;
import dev.mc3.compat.bluemap.BlueMapCompat;
import dev.mc3.compat.immersiveportals.ImmersivePortalsCompat;
import dev.mc3.server.Mc3Server;
import dev.mc3.worldgen.Mc3Worldgen;

import net.fabricmc.api.ModInitializer;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mc3 implements ModInitializer {
	public static final String MOD_ID = "mc3";
	public static final String MOD_NAME = "Minecraft Cubed";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

	private static volatile MinecraftServer currentServer;

	@Override
	public void onInitialize() {
		C2MECompat.init();
		Mc3Config.load();
		Mc3Worldgen.init();
		Mc3Server.init();
		ImmersivePortalsCompat.init();
		BlueMapCompat.init();
		LOGGER.info("MC³ (Minecraft Cubed) initializing");
	}

	public static void setCurrentServer(MinecraftServer server) { currentServer = server; }

	public static MinecraftServer getCurrentServer() { return currentServer; }
}
