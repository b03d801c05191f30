/*
 * Holds one cube's 4096 light levels, one byte per cell, copied on construction, alongside an
 * unmodifiable copy of the faces still marked unresolved. Every coordinate read goes through
 * index, which checks each axis and packs y, z and x into a 12-bit offset. Only the low four bits
 * of each stored byte count. toDataLayer gives a single-value layer when all cells match and
 * otherwise packs two cells per byte through packedCopy.
 */
package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.chunk.DataLayer;

/** 16 x 16 x 16 cube-local light values for exactly one cube. */
public final class CubeLightVolume {
  private static final int CELL_COUNT = 16 * 16 * 16;

  private final CubePos position;
  private final byte[] values;
  private final Set<Direction> unresolvedFaces;

  CubeLightVolume(CubePos position, byte[] values, EnumSet<Direction> unresolvedFaces) {
    this.position = Objects.requireNonNull(position, "position");
    if (values.length != CELL_COUNT) {
      throw new IllegalArgumentException(
          "Cube light volume must contain exactly " + CELL_COUNT + " values, got " + values.length);
    }
    this.values = values.clone();
    this.unresolvedFaces =
        Collections.unmodifiableSet(EnumSet.copyOf(Objects.requireNonNull(unresolvedFaces, "unresolvedFaces")));
  }

  public CubePos position() {
    return position;
  }

  /** Cube-local coordinates in the inclusive range 0..15. */
  public int light(int localX, int localY, int localZ) {
    return values[index(localX, localY, localZ)] & 0x0F;
  }

  public Set<Direction> unresolvedFaces() {
    return unresolvedFaces;
  }

  public boolean allFacesResolved() {
    return unresolvedFaces.isEmpty();
  }

  public DataLayer toDataLayer() {
    int first = values[0] & 0x0F;
    boolean homogeneous = true;
    // Stops at the first cell whose level differs from cell 0, so a mixed volume usually ends the
    // scan early.
    for (int index = 1; index < values.length; index++) {
      if ((values[index] & 0x0F) != first) {
        homogeneous = false;
        break;
      }
    }
    return homogeneous ? new DataLayer(first) : new DataLayer(packedCopy());
  }

  public byte[] packedCopy() {
    byte[] packed = new byte[CELL_COUNT / 2];
    for (int index = 0; index < values.length; index++) {
      int byteIndex = index >>> 1;
      // Even indices fill the low nibble and odd ones the high nibble: index 5 lands in byte 2
      // with shift 4.
      int shift = (index & 1) << 2;
      packed[byteIndex] |= (byte) ((values[index] & 0x0F) << shift);
    }
    return packed;
  }

  static int index(int localX, int localY, int localZ) {
    requireLocal(localX, "x");
    requireLocal(localY, "y");
    requireLocal(localZ, "z");
    // For example, x=3, y=2, z=1 gives 512 + 16 + 3 = 531, and localX, localY and localZ recover
    // 3, 2 and 1 from it.
    return (localY << 8) | (localZ << 4) | localX;
  }

  static int localX(int index) {
    return index & 0x0F;
  }

  static int localY(int index) {
    return (index >>> 8) & 0x0F;
  }

  static int localZ(int index) {
    return (index >>> 4) & 0x0F;
  }

  private static void requireLocal(int coordinate, String axis) {
    if (coordinate < 0 || coordinate >= 16) {
      throw new IllegalArgumentException(
          "Cube-local " + axis + " must be in 0..15, got " + coordinate);
    }
  }
}
