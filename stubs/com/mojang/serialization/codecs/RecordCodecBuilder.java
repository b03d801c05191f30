// Stand-in for the serialization library (RecordCodecBuilder): map codecs for records, one field per component.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of a record: the map codec of the component and the getter reading it. {@code group(...)} collects the
 * fields in constructor order and {@code apply} joins them with the constructor into a map codec.
 */
public final class RecordCodecBuilder<O, F> {
	private final Function<O, F> getter;
	private final MapCodec<F> field;

	private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> field) {
		this.getter = getter;
		this.field = field;
	}

	public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> field) {
		return new RecordCodecBuilder<>(getter, field);
	}

	public static <O> Codec<O> create(Function<Instance, MapCodec<O>> builder) {
		return builder.apply(Instance.INSTANCE).codec();
	}

	public static <O> MapCodec<O> mapCodec(Function<Instance, MapCodec<O>> builder) {
		return builder.apply(Instance.INSTANCE);
	}

	// Decodes every field in order (the first error wins), then calls the constructor with the values.
	private static <O> MapCodec<O> build(Function<Object[], O> constructor, List<RecordCodecBuilder<O, ?>> fields) {
		return new MapCodec<>() {
			@Override
			public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
				Object[] values = new Object[fields.size()];
				for (int i = 0; i < values.length; i++) {
					// Decoding stops at the first failing field, while the real library decodes
					// every field and joins all of their error messages into one.
					DataResult<?> value = fields.get(i).field.decode(ops, input);
					if (value.isError()) {
						String message = value.errorMessage().orElseThrow();
						return DataResult.error(() -> message);
					}
					values[i] = value.result().orElseThrow();
				}
				return DataResult.success(constructor.apply(values));
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> output) {
				for (RecordCodecBuilder<O, ?> field : fields) {
					DataResult<Map<String, T>> written = field.encodeInto(input, ops, output);
					// Encoding likewise stops at the first field that fails; the real library
					// keeps encoding the other fields and gathers every error.
					if (written.isError()) {
						return written;
					}
				}
				return DataResult.success(output);
			}
		};
	}

	private <T> DataResult<Map<String, T>> encodeInto(O input, DynamicOps<T> ops, Map<String, T> output) {
		return this.field.encode(this.getter.apply(input), ops, output);
	}

	/** Groups record fields; the only instance is handed to the builder functions. */
	public static final class Instance {
		private static final Instance INSTANCE = new Instance();

		private Instance() {
		}

		public <O, F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
			return new P1<>(f1);
		}

		public <O, F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
			return new P2<>(f1, f2);
		}

		public <O, F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
			return new P3<>(f1, f2, f3);
		}

		public <O, F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
			return new P4<>(f1, f2, f3, f4);
		}

		public <O, F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
			return new P5<>(f1, f2, f3, f4, f5);
		}

		public <O, F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
			return new P6<>(f1, f2, f3, f4, f5, f6);
		}

		/**
		 * This stub has no seven-field overload, while the real Instance groups any number of
		 * fields from one to sixteen.
		 */
		public <O, F1, F2, F3, F4, F5, F6, F7, F8> P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) {
			return new P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
		}
	}

	public record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
		@SuppressWarnings("unchecked")
		public MapCodec<O> apply(Instance instance, Function<F1, O> constructor) {
			return build(v -> constructor.apply((F1) v[0]), List.of(f1));
		}
	}

	public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
		@SuppressWarnings("unchecked")
		public MapCodec<O> apply(Instance instance, BiFunction<F1, F2, O> constructor) {
			return build(v -> constructor.apply((F1) v[0], (F2) v[1]), List.of(f1, f2));
		}
	}

	public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
		@SuppressWarnings("unchecked")
		public MapCodec<O> apply(Instance instance, Function3<F1, F2, F3, O> constructor) {
			return build(v -> constructor.apply((F1) v[0], (F2) v[1], (F3) v[2]), List.of(f1, f2, f3));
		}
	}

	public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
		@SuppressWarnings("unchecked")
		public MapCodec<O> apply(Instance instance, Function4<F1, F2, F3, F4, O> constructor) {
			return build(v -> constructor.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]), List.of(f1, f2, f3, f4));
		}
	}

	public record P5<O, F1, F2, F3, F4, F5>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
		@SuppressWarnings("unchecked")
		public MapCodec<O> apply(Instance instance, Function5<F1, F2, F3, F4, F5, O> constructor) {
			return build(v -> constructor.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]), List.of(f1, f2, f3, f4, f5));
		}
	}

	public record P6<O, F1, F2, F3, F4, F5, F6>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
		@SuppressWarnings("unchecked")
		public MapCodec<O> apply(Instance instance, Function6<F1, F2, F3, F4, F5, F6, O> constructor) {
			return build(v -> constructor.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]), List.of(f1, f2, f3, f4, f5, f6));
		}
	}

	public record P8<O, F1, F2, F3, F4, F5, F6, F7, F8>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) {
		@SuppressWarnings("unchecked")
		public MapCodec<O> apply(Instance instance, Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> constructor) {
			return build(v -> constructor.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7]), List.of(f1, f2, f3, f4, f5, f6, f7, f8));
		}
	}

	@FunctionalInterface
	public interface Function3<F1, F2, F3, R> {
		R apply(F1 f1, F2 f2, F3 f3);
	}

	@FunctionalInterface
	public interface Function4<F1, F2, F3, F4, R> {
		R apply(F1 f1, F2 f2, F3 f3, F4 f4);
	}

	@FunctionalInterface
	public interface Function5<F1, F2, F3, F4, F5, R> {
		R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5);
	}

	@FunctionalInterface
	public interface Function6<F1, F2, F3, F4, F5, F6, R> {
		R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5, F6 f6);
	}

	@FunctionalInterface
	public interface Function8<F1, F2, F3, F4, F5, F6, F7, F8, R> {
		R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5, F6 f6, F7 f7, F8 f8);
	}
}
