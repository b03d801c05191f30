// Stand-in for Minecraft (PlacedFeature): a configured feature with its placement; inert here.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A registered placed feature, referenced by identifier. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
	public static final Codec<Holder<PlacedFeature>> CODEC = RegistryFixedCodec.create(Registries.PLACED_FEATURE);
}
