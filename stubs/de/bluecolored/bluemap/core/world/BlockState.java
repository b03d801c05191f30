// Stand-in for BlueMap (block state): a block as BlueMap renders it, by its formatted id.
package de.bluecolored.bluemap.core.world;

public class BlockState {
	public static final BlockState AIR = new BlockState("minecraft:air");

	private final String formatted;

	public BlockState(final String formatted) {
		this.formatted = formatted;
	}

	/** The block's id, e.g. {@code minecraft:stone}. */
	public String getFormatted() {
		return this.formatted;
	}
}
