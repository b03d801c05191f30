// Stand-in for Minecraft (chunk section): a 16³ block-state container, a 4³ biome container and the non-air count.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import dev.mc3.server.CanonicalChunkSections;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

// as MC³'s LevelChunkSectionCanonicalMixin adds at run time
public class LevelChunkSection implements CanonicalChunkSections.Metadata {
	private short nonEmptyBlockCount;
	private volatile boolean mc3$canonicalShared;
	private volatile boolean mc3$windowedPlaceholder;
	private volatile int mc3$canonicalAcquireCount;
	private final PalettedContainer<BlockState> states;
	private final PalettedContainer<Holder<Biome>> biomes;

	public LevelChunkSection(final PalettedContainer<BlockState> states, final PalettedContainer<Holder<Biome>> biomes) {
		this.states = states;
		this.biomes = biomes;
		recalcBlockCounts();
	}

	public LevelChunkSection(final PalettedContainerFactory containerFactory) {
		this(containerFactory.createForBlockStates(), containerFactory.createForBiomes());
	}

	@Override
	public boolean mc3$isCanonicalShared() {
		return this.mc3$canonicalShared;
	}

	@Override
	public void mc3$markCanonicalShared() {
		this.mc3$canonicalShared = true;
	}

	@Override
	public int mc3$getCanonicalAcquireCount() {
		return this.mc3$canonicalAcquireCount;
	}

	@Override
	public boolean mc3$isWindowedPlaceholder() {
		return this.mc3$windowedPlaceholder;
	}

	@Override
	public void mc3$markWindowedPlaceholder() {
		this.mc3$windowedPlaceholder = true;
	}

	public BlockState getBlockState(final int x, final int y, final int z) {
		return this.states.get(x, y, z);
	}

	public FluidState getFluidState(final int x, final int y, final int z) {
		return this.states.get(x, y, z).getFluidState();
	}

	/** Sets a state, returning the previous one. */
	public BlockState setBlockState(final int x, final int y, final int z, final BlockState state, final boolean useLocks) {
		final BlockState previous = useLocks ? this.states.getAndSet(x, y, z, state) : this.states.getAndSetUnchecked(x, y, z, state);
		// Only the non-air count is adjusted here; Minecraft's section also updates its counts of
		// randomly ticking blocks and ticking fluids on each set.
		if (!previous.isAir()) {
			this.nonEmptyBlockCount--;
		}
		if (!state.isAir()) {
			this.nonEmptyBlockCount++;
		}
		return previous;
	}

	public boolean hasOnlyAir() {
		return this.nonEmptyBlockCount == 0;
	}

	public boolean maybeHas(final Predicate<BlockState> predicate) {
		return this.states.maybeHas(predicate);
	}

	public Holder<Biome> getNoiseBiome(final int x, final int y, final int z) {
		return this.biomes.get(x, y, z);
	}

	/** Sets the section's 4x4x4 biome quarts from the resolver, starting at the given quart coordinates. */
	public void fillBiomesFromNoise(final BiomeResolver resolver, final Climate.Sampler sampler, final int quartMinX, final int quartMinY,
			final int quartMinZ) {
		for (int y = 0; y < 4; y++) {
			for (int z = 0; z < 4; z++) {
				for (int x = 0; x < 4; x++) {
					// Writes into the existing biome container in place, unlike Minecraft, which
					// fills a freshly recreated container and then swaps it into the section.
					this.biomes.getAndSetUnchecked(x, y, z, resolver.getNoiseBiome(quartMinX + x, quartMinY + y, quartMinZ + z, sampler));
				}
			}
		}
	}

	public PalettedContainer<BlockState> getStates() {
		return this.states;
	}

	public PalettedContainer<Holder<Biome>> getBiomes() {
		return this.biomes;
	}

	public LevelChunkSection copy() {
		return new LevelChunkSection(this.states.copy(), this.biomes.copy());
	}

	/**
	 * Counts only non-air states; Minecraft's recount also tallies randomly ticking blocks and
	 * ticking fluids.
	 */
	private void recalcBlockCounts() {
		short count = 0;
		for (int y = 0; y < 16; y++) {
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					if (!this.states.get(x, y, z).isAir()) {
						count++;
					}
				}
			}
		}
		this.nonEmptyBlockCount = count;
	}

	public void write(final FriendlyByteBuf buffer) {
		buffer.writeShort(this.nonEmptyBlockCount);
		this.states.write(buffer);
		this.biomes.write(buffer);
	}

	public void read(final FriendlyByteBuf buffer) {
		this.nonEmptyBlockCount = buffer.readShort();
		this.states.read(buffer);
		this.biomes.read(buffer);
	}

	public int getSerializedSize() {
		return 2 + this.states.getSerializedSize() + this.biomes.getSerializedSize();
	}
}
