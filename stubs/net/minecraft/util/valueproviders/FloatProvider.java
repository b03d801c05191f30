// Stand-in for Minecraft (FloatProvider): a float drawn from a random source.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** A float distribution. */
public abstract class FloatProvider {
	public abstract float sample(RandomSource random);
}
