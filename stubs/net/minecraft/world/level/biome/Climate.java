// Stand-in for Minecraft (Climate): climate sampling for biome placement; inert here.
package net.minecraft.world.level.biome;

/** Climate types. */
public final class Climate {
	private Climate() {
	}

	/** A level's climate sampler; the stand-in samples nothing. */
	public record Sampler() {
	}
}
