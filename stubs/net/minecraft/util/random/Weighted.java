// Stand-in for Minecraft (Weighted): a value with its weight.
package net.minecraft.util.random;

/** A value with a weight. */
public record Weighted<T>(T value, int weight) {
}
