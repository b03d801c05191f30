// Stand-in for Minecraft (BuiltinStructures): keys of the game's structures.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Structure keys. */
public final class BuiltinStructures {
	public static final ResourceKey<Structure> FORTRESS = ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("fortress"));

	private BuiltinStructures() {
	}
}
