// Stand-in for BlueMap (dimension type): how BlueMap lights and shades a world.
package de.bluecolored.bluemap.core.world;

public enum DimensionType {
	OVERWORLD,
	NETHER
}
