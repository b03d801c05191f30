// Stand-in for Minecraft (threaded light engine): the server's light engine, run on its own task mailbox.
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
}
