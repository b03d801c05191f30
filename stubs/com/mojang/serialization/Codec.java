// Stand-in for the serialization library (Codec): encodes a value to, and decodes it from, a data format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Two-way conversion between values of {@code A} and any format with {@link DynamicOps}. */
public interface Codec<A> {
	Codec<Boolean> BOOL = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops) {
			return DataResult.success(ops.createBoolean(input));
		}

		@Override
		public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T input) {
			return ops.getBooleanValue(input);
		}
	};

	Codec<String> STRING = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(String input, DynamicOps<T> ops) {
			return DataResult.success(ops.createString(input));
		}

		@Override
		public <T> DataResult<String> decode(DynamicOps<T> ops, T input) {
			return ops.getStringValue(input);
		}
	};

	Codec<Double> DOUBLE = number(Number::doubleValue);

	<T> DataResult<T> encode(A input, DynamicOps<T> ops);

	<T> DataResult<A> decode(DynamicOps<T> ops, T input);

	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
		return this.encode(input, ops);
	}

	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		return this.decode(ops, input);
	}

	static Codec<Integer> intRange(int min, int max) {
		return Codec.<Integer>number(Number::intValue).validate(value -> value >= min && value <= max
				? DataResult.success(value)
				: DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
	}

	static Codec<Double> doubleRange(double min, double max) {
		return DOUBLE.validate(value -> value >= min && value <= max
				? DataResult.success(value)
				: DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
	}

	private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encode(N input, DynamicOps<T> ops) {
				return DataResult.success(ops.createNumeric(input));
			}

			@Override
			public <T> DataResult<N> decode(DynamicOps<T> ops, T input) {
				return ops.getNumberValue(input).map(convert);
			}
		};
	}

	/** A map with keys encoded as strings by {@code keyCodec}. */
	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops) {
				Map<String, T> fields = new LinkedHashMap<>();
				for (Map.Entry<K, V> entry : input.entrySet()) {
					DataResult<String> key = keyCodec.encode(entry.getKey(), ops).flatMap(ops::getStringValue);
					DataResult<T> value = valueCodec.encode(entry.getValue(), ops);
					if (key.isError() || value.isError()) {
						String message = (key.isError() ? key.errorMessage() : value.errorMessage()).orElseThrow();
						return DataResult.error(() -> message);
					}
					fields.put(key.result().orElseThrow(), value.result().orElseThrow());
				}
				return DataResult.success(ops.createMap(fields));
			}

			@Override
			public <T> DataResult<Map<K, V>> decode(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(fields -> {
					Map<K, V> map = new LinkedHashMap<>();
					for (Map.Entry<String, T> entry : fields.entrySet()) {
						DataResult<K> key = keyCodec.decode(ops, ops.createString(entry.getKey()));
						DataResult<V> value = valueCodec.decode(ops, entry.getValue());
						// The first bad entry ends decoding, unlike the real library, which keeps
						// decoding the remaining entries and returns the good ones along with the
						// joined errors.
						if (key.isError() || value.isError()) {
							String message = (key.isError() ? key.errorMessage() : value.errorMessage()).orElseThrow();
							return DataResult.error(() -> "Entry " + entry.getKey() + ": " + message);
						}
						map.put(key.result().orElseThrow(), value.result().orElseThrow());
					}
					return DataResult.success(map);
				});
			}
		};
	}

	default Codec<List<A>> listOf() {
		Codec<A> element = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops) {
				List<T> values = new ArrayList<>(input.size());
				for (A value : input) {
					DataResult<T> encoded = element.encode(value, ops);
					// The first element that fails to encode ends encoding with its error alone,
					// while the real library's list codec goes on and collects the errors of all
					// elements.
					if (encoded.isError()) {
						return encoded;
					}
					values.add(encoded.result().orElseThrow());
				}
				return DataResult.success(ops.createList(values));
			}

			@Override
			public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
				return ops.getList(input).flatMap(inputs -> {
					List<A> values = new ArrayList<>(inputs.size());
					for (T value : inputs) {
						DataResult<A> decoded = element.decode(ops, value);
						// A failing element ends decoding with only its message, unlike the real
						// library, which goes on through the other elements and keeps those that
						// decoded as a partial result.
						if (decoded.isError()) {
							String message = decoded.errorMessage().orElseThrow();
							return DataResult.error(() -> message);
						}
						values.add(decoded.result().orElseThrow());
					}
					return DataResult.success(List.copyOf(values));
				});
			}
		};
	}

	/** The field {@code name}, required when decoding. */
	default MapCodec<A> fieldOf(String name) {
		Codec<A> value = this;
		return new MapCodec<>() {
			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
				T field = input.get(name);
				if (field == null) {
					return DataResult.error(() -> "No key " + name + " in " + input.keySet());
				}
				return value.decode(ops, field);
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
				return value.encode(input, ops).map(encoded -> {
					output.put(name, encoded);
					return output;
				});
			}
		};
	}

	/** The field {@code name}, {@code defaultValue} when absent; left out on encoding when equal to it. */
	default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
		MapCodec<A> required = this.fieldOf(name);
		return new MapCodec<>() {
			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
				return input.containsKey(name) ? required.decode(ops, input) : DataResult.success(defaultValue);
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
				return Objects.equals(input, defaultValue) ? DataResult.success(output) : required.encode(input, ops, output);
			}
		};
	}

	/** Runs {@code check} on every decoded value and before every encoding. */
	default Codec<A> validate(Function<A, DataResult<A>> check) {
		return this.comapFlatMap(check, Function.identity());
	}

	/** Decodes through {@code to}, which may refuse; encodes through {@code from}. */
	default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
		Codec<A> base = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encode(S input, DynamicOps<T> ops) {
				// Unlike the real comapFlatMap, whose encoding only applies from and cannot fail,
				// this stub also runs to on the converted value and fails encoding when it
				// refuses; validate, which checks both ways in the real library too, relies on
				// this.
				A converted = from.apply(input);
				return to.apply(converted).flatMap(ignored -> base.encode(converted, ops));
			}

			@Override
			public <T> DataResult<S> decode(DynamicOps<T> ops, T input) {
				return base.decode(ops, input).flatMap(to);
			}
		};
	}

	/**
	 * A codec for values of several kinds: the kind is written under {@code typeKey} with this codec, the
	 * value's own fields beside it with the map codec the kind names.
	 */
	default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
		Codec<A> typeCodec = this;
		return new Codec<>() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> DataResult<T> encode(E input, DynamicOps<T> ops) {
				A kind = type.apply(input);
				MapCodec<E> fields = (MapCodec<E>) codec.apply(kind);
				Map<String, T> output = new LinkedHashMap<>();
				return typeCodec.encode(kind, ops).flatMap(encodedKind -> {
					output.put(typeKey, encodedKind);
					return fields.encode(input, ops, output);
				}).map(ops::createMap);
			}

			@Override
			public <T> DataResult<E> decode(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(map -> {
					T kind = map.get(typeKey);
					if (kind == null) {
						return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + map.keySet());
					}
					return typeCodec.decode(ops, kind).flatMap(decodedKind -> codec.apply(decodedKind).decode(ops, map));
				});
			}
		};
	}
}
