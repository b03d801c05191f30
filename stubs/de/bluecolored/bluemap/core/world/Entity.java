// Stand-in for BlueMap (entity): an entity BlueMap can draw.
package de.bluecolored.bluemap.core.world;

public interface Entity {
}
