// Stand-in for Minecraft (ImposterProtoChunk): a proto chunk view over a full chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.ticks.ProtoChunkTicks;

/** A proto chunk standing for a loaded full chunk, sharing its sections. */
public class ImposterProtoChunk extends ProtoChunk {
	private final LevelChunk wrapped;

	public ImposterProtoChunk(LevelChunk wrapped) {
		super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), new ProtoChunkTicks<>(), new ProtoChunkTicks<>(),
				wrapped.levelHeightAccessor, wrapped.getLevel().palettedContainerFactory(), null);
		this.wrapped = wrapped;
	}

	public LevelChunk getWrapped() {
		return this.wrapped;
	}
}
