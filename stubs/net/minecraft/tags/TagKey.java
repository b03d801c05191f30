// Stand-in for Minecraft (tag key): names a tag of one registry.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
	public static <T> TagKey<T> create(final ResourceKey<? extends Registry<T>> registry, final Identifier location) {
		return new TagKey<>(registry, location);
	}
}
