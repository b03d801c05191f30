// Stand-in for Minecraft (client level): the level the client shows, with its chunk cache, light queue and tint caches.
package net.minecraft.client.multiplayer;

import dev.mc3.mixin.client.ClientLevelAccessor;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.color.block.BlockTintCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

// as MC³'s ClientLevelAccessor adds at run time
public abstract class ClientLevel extends Level implements ClientLevelAccessor {
	private final ClientChunkCache chunkSource;
	private final Deque<Runnable> lightUpdateQueue = new ArrayDeque<>();
	/** Biome tint caches per colour resolver; the stand-in computes no tints, so it has none. */
	private final Object2ObjectArrayMap<ColorResolver, BlockTintCache> tintCaches = new Object2ObjectArrayMap<>();

	protected ClientLevel(final ResourceKey<Level> dimension, final Holder<DimensionType> dimensionTypeRegistration,
			final PalettedContainerFactory palettedContainerFactory) {
		super(dimension, dimensionTypeRegistration, palettedContainerFactory);
		this.chunkSource = new ClientChunkCache(this);
	}

	@Override
	public Object2ObjectArrayMap<ColorResolver, BlockTintCache> mc3$getTintCaches() {
		return this.tintCaches;
	}

	@Override
	public ClientChunkCache getChunkSource() {
		return this.chunkSource;
	}

	public LevelLightEngine getLightEngine() {
		return this.chunkSource.getLightEngine();
	}

	@Override
	public boolean isClientSide() {
		return true;
	}

	/** Queues a task for the light update of the next {@link #update()}. */
	public void queueLightUpdate(final Runnable task) {
		this.lightUpdateQueue.add(task);
	}

	/** The level's per-frame update: runs the queued light tasks, in order, including those they queue. */
	public void update() {
		for (Runnable task; (task = this.lightUpdateQueue.poll()) != null;) {
			task.run();
		}
	}

	/** A block state the server confirmed: written like any block change. */
	public void setServerVerifiedBlockState(final BlockPos pos, final BlockState state, final int flags) {
		this.setBlock(pos, state, flags);
	}

	/** Marks render sections for rebuilding; nothing is rendered by the stand-in. */
	public void setSectionRangeDirty(final int minX, final int minY, final int minZ, final int maxX, final int maxY,
			final int maxZ) {
	}
}
