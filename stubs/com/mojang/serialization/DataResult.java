// Stand-in for the serialization library (DataResult): a decoded or encoded value, or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a value or a lazily built error message. */
public final class DataResult<R> {
	private final R value;
	private final Supplier<String> error;

	private DataResult(R value, Supplier<String> error) {
		this.value = value;
		this.error = error;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message) {
		// An error here holds only its message and no partial result, unlike the real library,
		// whose errors can carry one that map and flatMap pass along.
		return new DataResult<>(null, message);
	}

	public boolean isError() {
		return this.error != null;
	}

	public Optional<R> result() {
		return this.isError() ? Optional.empty() : Optional.ofNullable(this.value);
	}

	/** The error message, empty on success. */
	public Optional<String> errorMessage() {
		return this.isError() ? Optional.of(this.error.get()) : Optional.empty();
	}

	public <U> DataResult<U> map(Function<? super R, ? extends U> mapper) {
		return this.isError() ? new DataResult<>(null, this.error) : success(mapper.apply(this.value));
	}

	@SuppressWarnings("unchecked")
	public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<? extends U>> mapper) {
		return this.isError() ? new DataResult<>(null, this.error) : (DataResult<U>) mapper.apply(this.value);
	}

	public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
		if (this.isError()) {
			throw exception.apply(this.error.get());
		}
		return this.value;
	}

	@Override
	public String toString() {
		return this.isError() ? "DataResult.Error[" + this.error.get() + "]" : "DataResult.Success[" + this.value + "]";
	}
}
