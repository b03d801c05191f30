// Stand-in for Minecraft (PlacedFeature): a configured feature with its placement; inert here.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;

/** A registered placed feature, referenced by identifier. */
public final class PlacedFeature {
	public static final Codec<Holder<PlacedFeature>> CODEC = RegistryFixedCodec.create(Registries.PLACED_FEATURE);
}
