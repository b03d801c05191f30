/*
 * Shared constants and checks for cubic dimensions: a dimension type counts as cubic when it is in
 * the mc3:cubic dimension-type tag, and the vertical view distance comes from the config or the
 * horizontal distance, clamped to MIN_VERTICAL_VIEW_DISTANCE..MAX_VERTICAL_VIEW_DISTANCE.
 */
package dev.mc3.api;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public final class Cubic {
	public static final Identifier CUBIC_ID = Identifier.fromNamespaceAndPath(Mc3.MOD_ID, "cubic");

	public static final int MIN_VERTICAL_VIEW_DISTANCE = 2;
	public static final int MAX_VERTICAL_VIEW_DISTANCE = 64;

	public static final ResourceKey<DimensionType> CUBIC_DIMENSION_TYPE =
			ResourceKey.create(Registries.DIMENSION_TYPE, CUBIC_ID);

	public static final TagKey<DimensionType> CUBIC_DIMENSION_TYPES =
			TagKey.create(Registries.DIMENSION_TYPE, CUBIC_ID);

	private Cubic() {}

	/**
	 * Membership is decided by the tag, not by equality with CUBIC_DIMENSION_TYPE.
	 */
	public static boolean isCubic(final Holder<DimensionType> dimensionType) {
		return dimensionType.is(CUBIC_DIMENSION_TYPES);
	}

	public static boolean isCubic(final Level level) {
		return isCubic(level.dimensionTypeRegistration());
	}

	public static int verticalViewDistance(final int horizontalViewDistance) {
		return resolveVerticalViewDistance(horizontalViewDistance, Mc3Config.get().verticalViewDistance);
	}

	/**
	 * Example: configured -1 with horizontal 12 gives 12; configured -1 with horizontal 1 gives 2;
	 * configured 100 gives 64.
	 */
	static int resolveVerticalViewDistance(final int horizontalViewDistance, final int configuredVerticalViewDistance) {
		final int requested = configuredVerticalViewDistance > 0 ? configuredVerticalViewDistance : horizontalViewDistance;
		return Math.max(MIN_VERTICAL_VIEW_DISTANCE, Math.min(MAX_VERTICAL_VIEW_DISTANCE, requested));
	}
}
