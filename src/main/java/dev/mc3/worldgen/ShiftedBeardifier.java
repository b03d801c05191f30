/*
 * Rebuilds a generator-frame Beardifier in the world frame. The public translate reads the pieces,
 * junctions and affected box through the mixin accessor, runs each through the matching overload,
 * and builds a new Beardifier from the results. Only vertical positions move; horizontal
 * coordinates and relative values are kept.
 */
package dev.mc3.worldgen;

import dev.mc3.mixin.worldgen.BeardifierAccessor;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.jspecify.annotations.Nullable;

/**
 * Translates a generator-frame {@link Beardifier} into the world frame: every structure piece, jigsaw junction and
 * affected box is offset downward by the shift.
 */
public final class ShiftedBeardifier {

	private ShiftedBeardifier() {
	}

	/** {@link Beardifier#EMPTY} and a zero shift return the source unchanged. */
	public static Beardifier translate(Beardifier source, int worldFromGeneratorShift) {
		// The check against EMPTY is by identity, so the same instance is returned rather than a
		// copy.
		if (worldFromGeneratorShift == 0 || source == Beardifier.EMPTY) {
			return source;
		}
		BeardifierAccessor access = (BeardifierAccessor) source;
		List<Beardifier.Rigid> pieces = access.mc3$getPieces().stream()
				.map(piece -> translate(piece, worldFromGeneratorShift))
				.toList();
		List<JigsawJunction> junctions = access.mc3$getJunctions().stream()
				.map(junction -> translate(junction, worldFromGeneratorShift))
				.toList();
		BoundingBox affectedBox = translate(access.mc3$getAffectedBox(), worldFromGeneratorShift);
		return new Beardifier(pieces, junctions, affectedBox);
	}

	/**
	 * Only the box moves; the terrain adjustment and ground-level delta are copied unchanged.
	 */
	static Beardifier.Rigid translate(Beardifier.Rigid piece, int worldFromGeneratorShift) {
		return new Beardifier.Rigid(
				translate(piece.box(), worldFromGeneratorShift),
				piece.terrainAdjustment(),
				piece.groundLevelDelta());
	}

	/**
	 * The delta Y is copied unchanged; subtractExact throws ArithmeticException on int overflow.
	 * For example, ground Y 64 with shift 128 becomes -64.
	 */
	static JigsawJunction translate(JigsawJunction junction, int worldFromGeneratorShift) {
		return new JigsawJunction(
				junction.getSourceX(),
				Math.subtractExact(junction.getSourceGroundY(), worldFromGeneratorShift),
				junction.getSourceZ(),
				junction.getDeltaY(),
				junction.getDestProjection());
	}

	static @Nullable BoundingBox translate(@Nullable BoundingBox box, int worldFromGeneratorShift) {
		// A null box passes through as null; negateExact throws if the shift is Integer.MIN_VALUE.
		return box == null ? null : box.moved(0, Math.negateExact(worldFromGeneratorShift), 0);
	}
}
