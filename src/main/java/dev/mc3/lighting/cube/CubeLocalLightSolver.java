/*
 * Computes light for a single 16x16x16 cube by a bucketed flood fill. Every cell is seeded with
 * its own emission, resolved boundary faces add their incoming values, and queues indexed by light
 * level are drained from 15 down to 1, spreading level minus a per-step loss to the six
 * neighbours. Values only ever rise, so each cell ends with the highest level reachable from any
 * seed. VoxelRules supplies emission and loss, BoundaryConditions carries validated face values
 * built through its Builder, and solveBlockLight binds the rules to a section's block states.
 */
package dev.mc3.lighting.cube;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Solves light for one cube while treating unresolved boundaries as dark.
 *
 * <p>The solver seeds each resolved neighbouring face independently.
 */
public final class CubeLocalLightSolver {
  /**
   * Both methods must return 0..15; anything else makes solve throw IllegalArgumentException.
   */
  public interface VoxelRules {
    /** Cube-local coordinates in the inclusive range 0..15. Returns light emission in 0..15. */
    int source(int localX, int localY, int localZ);

    /** Propagation cost from one cube cell to the adjacent cell in {@code direction}. */
    int propagationLoss(
        int fromX, int fromY, int fromZ, int toX, int toY, int toZ, Direction direction);
  }

  /**
   * Called once for each of the face's 256 cells when the face is added to a Builder; the result
   * must be 0..15.
   */
  @FunctionalInterface
  public interface FaceValues {
    /** Light entering at the given cube-local cell on the face being resolved. */
    int light(int localX, int localY, int localZ);
  }

  public static final class BoundaryConditions {
    private final Map<Direction, byte[]> resolvedFaces;

    /**
     * Each face array is cloned and the map made immutable, so further use of the builder after
     * build() cannot change an existing instance.
     */
    private BoundaryConditions(Map<Direction, byte[]> resolvedFaces) {
      EnumMap<Direction, byte[]> copy = new EnumMap<>(Direction.class);
      resolvedFaces.forEach((face, values) -> copy.put(face, values.clone()));
      this.resolvedFaces = Map.copyOf(copy);
    }

    public static Builder builder() {
      return new Builder();
    }

    public static BoundaryConditions unresolved() {
      return builder().build();
    }

    public boolean isResolved(Direction face) {
      return resolvedFaces.containsKey(Objects.requireNonNull(face, "face"));
    }

    /**
     * Faces with no entry, all six for unresolved(), are the ones reported as unresolved on the
     * volume.
     */
    private EnumSet<Direction> unresolvedFaces() {
      EnumSet<Direction> unresolved = EnumSet.allOf(Direction.class);
      unresolved.removeAll(resolvedFaces.keySet());
      return unresolved;
    }

    public static final class Builder {
      private final EnumMap<Direction, byte[]> resolvedFaces = new EnumMap<>(Direction.class);

      public Builder resolvedDark(Direction face) {
        return resolved(face, (x, y, z) -> 0);
      }

      /**
       * Walks a and b over the two axes lying in the face, samples values at each of the 256
       * boundary cells, and stores them at faceIndex(a, b). Adding the same face again replaces
       * the earlier values.
       */
      public Builder resolved(Direction face, FaceValues values) {
        Objects.requireNonNull(face, "face");
        Objects.requireNonNull(values, "values");
        byte[] faceValues = new byte[16 * 16];
        for (int a = 0; a < 16; a++) {
          for (int b = 0; b < 16; b++) {
            int x = 0;
            int y = 0;
            int z = 0;
            switch (face) {
              case DOWN -> {
                x = a;
                y = 0;
                z = b;
              }
              case UP -> {
                x = a;
                y = 15;
                z = b;
              }
              case NORTH -> {
                x = a;
                y = b;
                z = 0;
              }
              case SOUTH -> {
                x = a;
                y = b;
                z = 15;
              }
              case WEST -> {
                x = 0;
                y = b;
                z = a;
              }
              case EAST -> {
                x = 15;
                y = b;
                z = a;
              }
            }
            // Validation here keeps every stored byte in 0..15, so seeding can read it back with &
            // 0x0F. Example: on EAST, a 4 and b 9 samples cell (15, 9, 4) into slot 9 * 16 + 4 =
            // 148.
            faceValues[faceIndex(a, b)] = (byte) requireLight(values.light(x, y, z), "face");
          }
        }
        resolvedFaces.put(face, faceValues);
        return this;
      }

      public BoundaryConditions build() {
        return new BoundaryConditions(resolvedFaces);
      }
    }
  }

  private static final Direction[] DIRECTIONS = Direction.values();
  private static final int MAX_LIGHT = 15;
  private static final int CELL_COUNT = 16 * 16 * 16;

  private CubeLocalLightSolver() {}

  public static CubeLightVolume solve(
      CubePos position, VoxelRules rules, BoundaryConditions boundaries) {
    Objects.requireNonNull(position, "position");
    Objects.requireNonNull(rules, "rules");
    Objects.requireNonNull(boundaries, "boundaries");

    // Starts all cells at 0, one unpacked byte per cell in CubeLightVolume's index order.
    byte[] values = new byte[CELL_COUNT];
    // One FIFO per light level; queues[0] is never filled because raise only enqueues values above
    // the current one, which starts at 0.
    @SuppressWarnings("unchecked")
    ArrayDeque<Integer>[] queues = new ArrayDeque[MAX_LIGHT + 1];
    for (int level = 0; level < queues.length; level++) {
      queues[level] = new ArrayDeque<>();
    }

    // Each cell's emission is validated and seeded; a cell emitting 0 is not queued.
    for (int index = 0; index < CELL_COUNT; index++) {
      int x = CubeLightVolume.localX(index);
      int y = CubeLightVolume.localY(index);
      int z = CubeLightVolume.localZ(index);
      raise(values, queues, index, requireLight(rules.source(x, y, z), "source"));
    }
    // Faces are seeded after emission, so a boundary cell keeps the larger of its own emission and
    // the incoming face value.
    seedResolvedFaces(values, queues, boundaries);

    // Draining from the highest level down means a cell dequeued at level L cannot later be
    // reached with more than L, since every step loses 0 or more. Cells raised to the same level
    // by a zero-loss step are appended to the current queue and handled in this pass.
    for (int level = MAX_LIGHT; level > 0; level--) {
      ArrayDeque<Integer> queue = queues[level];
      while (!queue.isEmpty()) {
        int fromIndex = queue.removeFirst();
        // A cell raised again after being queued leaves a stale entry at its old level; skipping
        // entries whose stored level differs avoids spreading from an outdated value.
        if ((values[fromIndex] & 0x0F) != level) {
          continue;
        }

        int fromX = CubeLightVolume.localX(fromIndex);
        int fromY = CubeLightVolume.localY(fromIndex);
        int fromZ = CubeLightVolume.localZ(fromIndex);
        for (Direction direction : DIRECTIONS) {
          int toX = fromX + direction.getStepX();
          int toY = fromY + direction.getStepY();
          int toZ = fromZ + direction.getStepZ();
          // Neighbours outside the cube are skipped; light crosses a face only through the seeded
          // boundary values.
          if (!inside(toX, toY, toZ)) {
            continue;
          }
          // A loss of 15 blocks light entirely; a loss of 0 passes the level unchanged, and
          // raise's strict comparison keeps this from re-queuing forever.
          int loss = requireLight(
              rules.propagationLoss(fromX, fromY, fromZ, toX, toY, toZ, direction),
              "propagation loss");
          raise(
              values,
              queues,
              CubeLightVolume.index(toX, toY, toZ),
              Math.max(0, level - loss));
        }
      }
    }

    // unresolvedFaces is passed so users of the volume can tell which borders were assumed dark.
    return new CubeLightVolume(position, values, boundaries.unresolvedFaces());
  }

  /** Solves block light inside one cube from the section's emission and occlusion. */
  public static CubeLightVolume solveBlockLight(
      CubePos position, LevelChunkSection section, BoundaryConditions boundaries) {
    Objects.requireNonNull(section, "section");
    return solve(
        position,
        new VoxelRules() {
          @Override
          public int source(int localX, int localY, int localZ) {
            return section.getBlockState(localX, localY, localZ).getLightEmission();
          }

          @Override
          public int propagationLoss(
              int fromX,
              int fromY,
              int fromZ,
              int toX,
              int toY,
              int toZ,
              Direction direction) {
            BlockState from = section.getBlockState(fromX, fromY, fromZ);
            BlockState to = section.getBlockState(toX, toY, toZ);
            // If the two facing occlusion shapes together close the shared face, the step costs
            // MAX_LIGHT, which reduces any level to 0.
            if (Shapes.faceShapeOccludes(
                LightEngine.getOcclusionShape(from, direction),
                LightEngine.getOcclusionShape(to, direction.getOpposite()))) {
              return MAX_LIGHT;
            }
            // Otherwise the cost is the target block's dampening but never less than 1, so level
            // 12 entering a cell with dampening 3 becomes 9.
            return Math.max(1, to.getLightDampening());
          }
        },
        boundaries);
  }

  /**
   * Uses the same a/b-to-cell mapping as Builder.resolved, so each stored face value lands back on
   * the cell it was sampled from.
   */
  private static void seedResolvedFaces(
      byte[] values, ArrayDeque<Integer>[] queues, BoundaryConditions boundaries) {
    for (Direction face : DIRECTIONS) {
      byte[] incoming = boundaries.resolvedFaces.get(face);
      if (incoming == null) {
        continue;
      }
      for (int a = 0; a < 16; a++) {
        for (int b = 0; b < 16; b++) {
          int x = 0;
          int y = 0;
          int z = 0;
          switch (face) {
            case DOWN -> {
              x = a;
              y = 0;
              z = b;
            }
            case UP -> {
              x = a;
              y = 15;
              z = b;
            }
            case NORTH -> {
              x = a;
              y = b;
              z = 0;
            }
            case SOUTH -> {
              x = a;
              y = b;
              z = 15;
            }
            case WEST -> {
              x = 0;
              y = b;
              z = a;
            }
            case EAST -> {
              x = 15;
              y = b;
              z = a;
            }
          }
          raise(values, queues, CubeLightVolume.index(x, y, z), incoming[faceIndex(a, b)] & 0x0F);
        }
      }
    }
  }

  /**
   * Only a strictly larger value is stored and queued, so values never decrease and each raise
   * adds one queue entry at the new level.
   */
  private static void raise(byte[] values, ArrayDeque<Integer>[] queues, int index, int candidate) {
    if (candidate > (values[index] & 0x0F)) {
      values[index] = (byte) candidate;
      queues[candidate].addLast(index);
    }
  }

  private static boolean inside(int x, int y, int z) {
    return x >= 0 && x < 16 && y >= 0 && y < 16 && z >= 0 && z < 16;
  }

  /**
   * Shared range check for emissions, losses and face values; the failing kind is named in the
   * message.
   */
  private static int requireLight(int value, String kind) {
    if (value < 0 || value > MAX_LIGHT) {
      throw new IllegalArgumentException(
          "Cube-local " + kind + " light must be in 0..15, got " + value);
    }
    return value;
  }

  /**
   * Packs two face coordinates 0..15 into 0..255 with b as the high part, matching the 256-byte
   * face arrays.
   */
  private static int faceIndex(int a, int b) {
    return (b << 4) | a;
  }
}
