// Stand-in for Minecraft (PoiTypes): the point-of-interest kinds the project names.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class PoiTypes {
	public static final ResourceKey<PoiType> LIGHTNING_ROD = ResourceKey.create(
			ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type")), Identifier.withDefaultNamespace("lightning_rod"));

	private PoiTypes() {
	}
}
