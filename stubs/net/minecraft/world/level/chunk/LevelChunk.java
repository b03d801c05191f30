// Stand-in for Minecraft (level chunk): a loaded chunk belonging to a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
	private final Level level;

	public LevelChunk(final Level level, final ChunkPos pos) {
		super(pos, level, level.palettedContainerFactory(), null);
		this.level = level;
	}

	public Level getLevel() {
		return this.level;
	}
}
