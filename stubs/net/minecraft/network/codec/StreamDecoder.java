// Stand-in for Minecraft (stream decoder): reads one value from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
	T decode(I input);
}
