// Stand-in for Minecraft (stream codec): an encoder and a decoder for one value type over a buffer.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
	static <B, V> StreamCodec<B, V> of(final StreamEncoder<B, V> encoder, final StreamDecoder<B, V> decoder) {
		return new StreamCodec<>() {
			@Override
			public V decode(final B input) {
				return decoder.decode(input);
			}

			@Override
			public void encode(final B output, final V value) {
				encoder.encode(output, value);
			}
		};
	}
}
