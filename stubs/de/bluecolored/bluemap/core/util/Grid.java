// Stand-in for BlueMap (grid): cells of a size over the x/z plane.
package de.bluecolored.bluemap.core.util;

public record Grid(int gridSizeX, int gridSizeZ) {
}
