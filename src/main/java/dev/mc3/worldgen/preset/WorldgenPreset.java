package dev.mc3.worldgen.preset;

import net.minecraft.world.level.levelgen.WorldDimensions;

/** A named set of world dimensions, as imported from and exported to a JSON preset file. */
public record WorldgenPreset(String name, WorldDimensions dimensions) {
	public static WorldgenPreset create(String name, WorldDimensions dimensions) {
		return new WorldgenPreset(name, dimensions);
	}
}
