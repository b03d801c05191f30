/*
 * Produces packed nibble light arrays (2048 bytes, two 4-bit cells per byte) for one 16x16x16
 * cube. Block light is solved by mirroring each supplied neighbour's light onto this cube's
 * boundary cells. At least one level of loss is subtracted, and those faces go to
 * CubeLocalLightSolver together with the section's own emitters. Sky light is computed per column
 * by scanning up to sixteen stacked sections from the top down, tracking the nearest opaque block
 * above each cell of the lowest cube.
 */
package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposure;

import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Light values for cubes during generation: block light solved inside one cube from its
 * neighbours' borders, and sky light derived from the band of cubes above it.
 */
public final class CubeGenerationLight {
  /**
   * Height of the sky scan in blocks; with 16 blocks per cube, BAND_CUBES is 256 / 16 = 16 stacked
   * cubes.
   */
  public static final int BAND_BLOCKS = 16 * 16;
  public static final int BAND_CUBES = BAND_BLOCKS / 16;

  @FunctionalInterface
  public interface NeighbourLight {
    /**
     * Returns the neighbour's packed light across side, or null when that side has no known light,
     * in which case the face is left unresolved.
     */
    byte @Nullable [] blockLight(Direction side);
  }

  private static final Direction[] DIRECTIONS = Direction.values();
  private static final int NO_COVER = -1;

  private CubeGenerationLight() {}

  public static byte[] solveBlockLight(
      CubePos position, LevelChunkSection decoratedSection, NeighbourLight neighbours) {
    Objects.requireNonNull(position, "position");
    Objects.requireNonNull(decoratedSection, "decoratedSection");
    Objects.requireNonNull(neighbours, "neighbours");

    CubeLocalLightSolver.BoundaryConditions.Builder boundaries =
        CubeLocalLightSolver.BoundaryConditions.builder();
    for (Direction side : DIRECTIONS) {
      byte[] neighbourLight = neighbours.blockLight(side);
      if (neighbourLight == null) {
        continue;
      }
      // A present array must be full-size, since nibble indexes up to the last byte of a 2048-byte
      // layer.
      if (neighbourLight.length != DataLayer.SIZE) {
        throw new IllegalArgumentException(
            "Neighbour block light across "
                + side
                + " must contain exactly 2048 bytes, got "
                + neighbourLight.length);
      }
      boundaries.resolved(
          side,
          (localX, localY, localZ) -> {
            // Mirror the boundary cell onto the touching cell of the neighbouring cube.
            int neighbourX = side.getStepX() == 0 ? localX : 15 - localX;
            int neighbourY = side.getStepY() == 0 ? localY : 15 - localY;
            int neighbourZ = side.getStepZ() == 0 ? localZ : 15 - localZ;
            int transmitted = nibble(neighbourLight, neighbourX, neighbourY, neighbourZ);
            // Entering the cube always costs at least one level, plus more for a dampening block,
            // so a neighbour cell at 14 seeds a zero-dampening cell with 13.
            int loss = Math.max(1, decoratedSection.getBlockState(localX, localY, localZ)
                .getLightDampening());
            return Math.max(0, transmitted - loss);
          });
    }
    return CubeLocalLightSolver.solveBlockLight(
            position, decoratedSection, boundaries.build())
        .packedCopy();
  }

  /** An all-dark packed block light array. */
  public static byte[] emptyBlockLight() {
    return new byte[DataLayer.SIZE];
  }

  /**
   * Derives sky light from the band of cubes starting at {@code cube}; empty when any cube of the
   * band up to the world top is missing.
   */
  public static Optional<byte[]> deriveSkyLight(
      CubePos cube, IntFunction<@Nullable LevelChunkSection> bandSections) {
    Objects.requireNonNull(cube, "cube");
    Objects.requireNonNull(bandSections, "bandSections");

    // Slots above CubePos.MAX_CUBE_COORDINATE stay null and count as transparent in the scan
    // below.
    LevelChunkSection[] band = new LevelChunkSection[BAND_CUBES];
    for (int index = 0; index < band.length; index++) {
      int y = cube.y() + index;
      if (y > CubePos.MAX_CUBE_COORDINATE) {
        break;
      }
      LevelChunkSection section = bandSections.apply(index);
      if (section == null) {
        // A missing section inside the world makes the whole result unavailable.
        return Optional.empty();
      }
      band[index] = section;
    }

    byte[] sky = new byte[DataLayer.SIZE];
    for (int localX = 0; localX < 16; localX++) {
      for (int localZ = 0; localZ < 16; localZ++) {
        // Holds the y of the lowest opaque block seen so far while scanning this column downward,
        // or NO_COVER while none has been found.
        int firstOpaqueY = NO_COVER;
        for (int localY = BAND_BLOCKS - 1; localY >= 0; localY--) {
          LevelChunkSection section = band[localY >> 4];
          if (section != null
              && DirectSkyExposure.isOpaque(
                  section.getBlockState(localX, localY & 15, localZ))) {
            firstOpaqueY = localY;
          }
          // Only the bottom cube's sixteen layers are written; the upper layers only feed
          // firstOpaqueY. The gap firstOpaqueY - localY is 0 when the cell itself is opaque, 20 -
          // 5 = 15 for an opaque block fifteen layers higher, and negative when uncovered, since
          // NO_COVER - localY is below zero.
          if (localY < 16) {
            setSky(sky, localX, localY, localZ, skyValue(firstOpaqueY - localY));
          }
        }
      }
    }
    return Optional.of(sky);
  }

  /**
   * Negative input means open sky and gives full light 15; otherwise DirectSkyExposure's factor
   * for that gap is scaled to 0..15, rounded and clamped.
   */
  private static int skyValue(int opaqueBlocksAbove) {
    if (opaqueBlocksAbove < 0) {
      return 15;
    }
    return Mth.clamp(
        Math.round(15.0F * DirectSkyExposure.factorForDepth(opaqueBlocksAbove)), 0, 15);
  }

  /**
   * Uses the same y-z-x layout as nibble; OR-ing relies on sky starting zeroed and each cell being
   * written once. Example: x 3, y 1, z 2 gives index 291, which is odd, so the value goes into the
   * high nibble of byte 145.
   */
  private static void setSky(byte[] sky, int x, int y, int z, int value) {
    int index = (y << 8) | (z << 4) | x;
    int packed = value & 15;
    if ((index & 1) == 0) {
      sky[index >> 1] |= packed;
    } else {
      sky[index >> 1] |= packed << 4;
    }
  }

  /**
   * The & 0xFF stops sign extension, so the high nibble shifts down to 0..15.
   */
  private static int nibble(byte[] data, int x, int y, int z) {
    int index = (y << 8) | (z << 4) | x;
    int packed = data[index >> 1] & 0xFF;
    return (index & 1) == 0 ? packed & 15 : packed >> 4;
  }
}
