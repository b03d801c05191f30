/*
 * Holds one block entity's type and NBT data with its position packed into a short local to its
 * cube. The data is copied on construction and again on every read, so neither the caller's tag
 * nor a returned tag can change stored state.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * Persistent block-entity payload. Its coordinate is packed local to the
 * containing cube.
 */
public record StoredBlockEntity(short localPosition, Identifier type, CompoundTag data) {
  public StoredBlockEntity {
    requirePackedLocal(localPosition);
    Objects.requireNonNull(type, "type");
    // The reassigned parameter becomes the field, so the record keeps its own copy.
    data = Objects.requireNonNull(data, "data").copy();
  }

  public static StoredBlockEntity of(
      final int localX,
      final int localY,
      final int localZ,
      final Identifier type,
      final CompoundTag data) {
    return new StoredBlockEntity(CubePos.packLocal(localX, localY, localZ), type, data);
  }

  @Override
  public CompoundTag data() {
    return this.data.copy();
  }

  public int localX() {
    return CubePos.localX(this.localPosition);
  }

  public int localY() {
    return CubePos.localY(this.localPosition);
  }

  public int localZ() {
    return CubePos.localZ(this.localPosition);
  }

  private static void requirePackedLocal(final short localPosition) {
    // Widening as unsigned makes a negative short, e.g. (short) -1 read as 65535, fail the check
    // instead of passing; 12 bits allow 0..4095.
    final int unsigned = Short.toUnsignedInt(localPosition);
    if (unsigned > 4095) {
      throw new IllegalArgumentException("Cube-local block-entity position uses more than 12 bits: " + unsigned);
    }
  }
}
