// Stand-in for Minecraft (generation chunk holder): a column's holder through generation.
package net.minecraft.server.level;

public abstract class GenerationChunkHolder {
}
