// Stand-in for Minecraft (registry keys): the keys naming registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public final class Registries {
	public static final ResourceKey<Registry<Level>> DIMENSION =
			ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
	public static final ResourceKey<Registry<DimensionType>> DIMENSION_TYPE =
			ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension_type"));

	private Registries() {
	}
}
