// Stand-in for Minecraft (section storage): per-section data loaded and saved by column.
package net.minecraft.world.level.chunk.storage;

public class SectionStorage<R> {
}
