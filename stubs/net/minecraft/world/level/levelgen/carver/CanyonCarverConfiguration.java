// Stand-in for Minecraft (CanyonCarverConfiguration): the settings of the canyon carver.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/** Where and how wide canyons run. */
public class CanyonCarverConfiguration extends CarverConfiguration {
	/** The stand-in decodes no canyon settings. */
	public static final Codec<CanyonCarverConfiguration> CODEC = Codec.BOOL.comapFlatMap(
			ignored -> DataResult.error(() -> "Canyon settings are not decoded by the stand-in"), configuration -> false);

	public final HeightProvider y;
	public final FloatProvider yScale;
	public final FloatProvider verticalRotation;
	public final CanyonShapeConfiguration shape;

	/**
	 * Minecraft's constructor also takes a lava level, debug settings and replaceable blocks, and
	 * keeps y and yScale in CarverConfiguration; this stub takes none of those three and keeps y
	 * and yScale here.
	 */
	public CanyonCarverConfiguration(float probability, HeightProvider y, FloatProvider yScale, FloatProvider verticalRotation,
			CanyonShapeConfiguration shape) {
		super(probability);
		this.y = y;
		this.yScale = yScale;
		this.verticalRotation = verticalRotation;
		this.shape = shape;
	}

	/** The canyon's cross-section. */
	public static class CanyonShapeConfiguration {
		public final FloatProvider distanceFactor;
		public final FloatProvider thickness;
		public final int widthSmoothness;
		public final FloatProvider horizontalRadiusFactor;
		public final float verticalRadiusDefaultFactor;
		public final float verticalRadiusCenterFactor;

		public CanyonShapeConfiguration(FloatProvider distanceFactor, FloatProvider thickness, int widthSmoothness,
				FloatProvider horizontalRadiusFactor, float verticalRadiusDefaultFactor, float verticalRadiusCenterFactor) {
			this.distanceFactor = distanceFactor;
			this.thickness = thickness;
			this.widthSmoothness = widthSmoothness;
			this.horizontalRadiusFactor = horizontalRadiusFactor;
			this.verticalRadiusDefaultFactor = verticalRadiusDefaultFactor;
			this.verticalRadiusCenterFactor = verticalRadiusCenterFactor;
		}
	}
}
