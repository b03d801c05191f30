// Stand-in for the serialization library (MapCodec): a codec for some fields of a map-shaped value.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Reads its value from, and writes it into, the fields of an enclosing map. */
public abstract class MapCodec<A> {
	public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

	/** Puts this value's fields into {@code output}. */
	public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output);

	/** This map codec as a field of a record whose getter is {@code getter}. */
	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return RecordCodecBuilder.of(getter, this);
	}

	/** A codec for a whole map holding just these fields. */
	public Codec<A> codec() {
		MapCodec<A> fields = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encode(A input, DynamicOps<T> ops) {
				return fields.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
			}

			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(map -> fields.decode(ops, map));
			}
		};
	}
}
