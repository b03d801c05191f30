// Stand-in for BlueMap (light data): the sky and block light of one block, reused by its reader.
package de.bluecolored.bluemap.core.world;

public class LightData {
	private int skyLight;
	private int blockLight;

	public LightData(final int skyLight, final int blockLight) {
		this.skyLight = skyLight;
		this.blockLight = blockLight;
	}

	public LightData set(final int skyLight, final int blockLight) {
		this.skyLight = skyLight;
		this.blockLight = blockLight;
		return this;
	}

	public int getSkyLight() {
		return this.skyLight;
	}

	public int getBlockLight() {
		return this.blockLight;
	}
}
