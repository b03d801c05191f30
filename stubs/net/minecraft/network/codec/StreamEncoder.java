// Stand-in for Minecraft (stream encoder): writes one value to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
	void encode(O output, T value);
}
