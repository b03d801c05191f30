// Stand-in for BlueMap (region): a region file's chunks.
package de.bluecolored.bluemap.core.world;

public interface Region<T> {
}
