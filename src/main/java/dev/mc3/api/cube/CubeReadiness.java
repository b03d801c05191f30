/*
 * Checks whether every cube touched by a box is known, and shortens a movement so that the swept
 * box plus a halo stays inside known cubes. clampToKnown returns the movement unchanged when its
 * whole envelope is known. Otherwise it orders the axes by magnitude and, for each non-zero axis,
 * bisects for the longest known step, keeping the steps already accepted on earlier axes.
 * allCubesKnown floors the bounds to blocks, maps them to cube positions and tests every cube in
 * that inclusive range.
 */
package dev.mc3.api.cube;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CubeReadiness {
	private CubeReadiness() { }

	/**
	 * expandTowards grows the box only on the side the movement points to, so the result covers
	 * both the start and the end position.
	 */
	public static AABB sweptBounds(final AABB currentBounds, final Vec3 movement) {
		return Objects.requireNonNull(currentBounds, "currentBounds").expandTowards(
				Objects.requireNonNull(movement, "movement"));
	}

	public static Vec3 clampToKnown(final AABB currentBounds, final Vec3 movement, final double halo,
			final Predicate<CubePos> known) {
		Objects.requireNonNull(currentBounds, "currentBounds");
		Objects.requireNonNull(movement, "movement");
		Objects.requireNonNull(known, "known");
		if (allCubesKnown(envelope(currentBounds, movement, halo), known)) {
			return movement;
		}

		// Clamp axis by axis, largest component first, keeping the largest prefix whose envelope is fully known.
		final int[] axes = new int[] { 0, 1, 2 };
		final double[] components = new double[] { movement.x, movement.y, movement.z };
		// Insertion sort, largest absolute component first; the strict comparison keeps ties in x,
		// y, z order. For example, movement (0.5, -2, 1) gives the order y, z, x.
		for (int i = 1; i < axes.length; i++) {
			final int axis = axes[i];
			int j = i - 1;
			while (j >= 0 && Math.abs(components[axes[j]]) < Math.abs(components[axis])) {
				axes[j + 1] = axes[j];
				--j;
			}
			axes[j + 1] = axis;
		}
		// Each axis is clamped on top of the axes already accepted, so later axes are tested from
		// the clamped position and not from the full movement.
		Vec3 accepted = Vec3.ZERO;
		for (final int axis : axes) {
			final double component = components[axis];
			if (component != 0.0D) {
				final double prefix = largestKnownPrefix(currentBounds, accepted, axis, component, halo, known);
				accepted = switch (axis) {
					case 0 -> new Vec3(prefix, accepted.y, accepted.z);
					case 1 -> new Vec3(accepted.x, prefix, accepted.z);
					default -> new Vec3(accepted.x, accepted.y, prefix);
				};
			}
		}
		return accepted;
	}

	private static double largestKnownPrefix(final AABB currentBounds, final Vec3 accepted, final int axis,
			final double component, final double halo, final Predicate<CubePos> known) {
		if (allCubesKnown(envelope(currentBounds, withAxis(accepted, axis, component), halo), known)) {
			return component;
		}
		double safe = 0.0;
		double blocked = Math.abs(component);
		// Invariant: safe is always a magnitude whose envelope was known (or zero), and blocked is
		// one that was not. After 32 halvings the gap is |component| / 2^32; for component 4 the
		// first probe is 2.
		for (int i = 0; i < 32; i++) {
			final double middle = (safe + blocked) * 0.5;
			if (allCubesKnown(envelope(currentBounds, withAxis(accepted, axis, Math.copySign(middle, component)), halo), known)) {
				safe = middle;
			} else {
				blocked = middle;
			}
		}
		// The explicit zero avoids copySign turning a fully blocked negative axis into -0.0.
		return safe == 0.0 ? 0.0 : Math.copySign(safe, component);
	}

	private static Vec3 withAxis(final Vec3 base, final int axis, final double value) {
		return switch (axis) {
			case 0 -> new Vec3(value, base.y, base.z);
			case 1 -> new Vec3(base.x, value, base.z);
			default -> new Vec3(base.x, base.y, value);
		};
	}

	private static AABB envelope(final AABB currentBounds, final Vec3 movement, final double halo) {
		return sweptBounds(currentBounds, movement).inflate(halo);
	}

	public static boolean allCubesKnown(final AABB bounds, final Predicate<CubePos> known) {
		Objects.requireNonNull(bounds, "bounds");
		Objects.requireNonNull(known, "known");
		// NaN bounds cannot be mapped to cubes, so they count as not known.
		if (bounds.hasNaN()) {
			return false;
		}

		// Flooring the max corner includes the block it lies in, so a maxX of exactly 16.0 still
		// reaches block 16.
		final int minX = Mth.floor(bounds.minX);
		final int minY = Mth.floor(bounds.minY);
		final int minZ = Mth.floor(bounds.minZ);
		final int maxX = Mth.floor(bounds.maxX);
		final int maxY = Mth.floor(bounds.maxY);
		final int maxZ = Mth.floor(bounds.maxZ);
		// If any corner fails CubePos.isBlockCoordinate, the result is false before any cube
		// position is built.
		if (!CubePos.isBlockCoordinate(minX) || !CubePos.isBlockCoordinate(minY)
				|| !CubePos.isBlockCoordinate(minZ) || !CubePos.isBlockCoordinate(maxX)
				|| !CubePos.isBlockCoordinate(maxY) || !CubePos.isBlockCoordinate(maxZ)) {
			return false;
		}

		final CubePos minimum = CubePos.ofBlock(minX, minY, minZ);
		final CubePos maximum = CubePos.ofBlock(maxX, maxY, maxZ);
		// The ranges are inclusive on both ends, and the first unknown cube ends the scan.
		for (int x = minimum.x(); x <= maximum.x(); x++) {
			for (int y = minimum.y(); y <= maximum.y(); y++) {
				for (int z = minimum.z(); z <= maximum.z(); z++) {
					if (!known.test(CubePos.of(x, y, z))) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
