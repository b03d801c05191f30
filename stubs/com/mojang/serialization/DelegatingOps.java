// Stand-in for the serialization library (DelegatingOps): ops passing every call to another ops.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** Forwards to {@link #delegate}; subclasses add context. */
public abstract class DelegatingOps<T> implements DynamicOps<T> {
	protected final DynamicOps<T> delegate;

	protected DelegatingOps(DynamicOps<T> delegate) {
		this.delegate = delegate;
	}

	@Override
	public T createNumeric(Number value) {
		return this.delegate.createNumeric(value);
	}

	@Override
	public T createBoolean(boolean value) {
		return this.delegate.createBoolean(value);
	}

	@Override
	public T createString(String value) {
		return this.delegate.createString(value);
	}

	@Override
	public T createList(List<T> values) {
		return this.delegate.createList(values);
	}

	/**
	 * Keys are plain strings here, unlike the serialization library, whose createMap takes keys as
	 * values of the ops' own type.
	 */
	@Override
	public T createMap(Map<String, T> fields) {
		return this.delegate.createMap(fields);
	}

	@Override
	public DataResult<Number> getNumberValue(T input) {
		return this.delegate.getNumberValue(input);
	}

	@Override
	public DataResult<Boolean> getBooleanValue(T input) {
		return this.delegate.getBooleanValue(input);
	}

	@Override
	public DataResult<String> getStringValue(T input) {
		return this.delegate.getStringValue(input);
	}

	@Override
	public DataResult<List<T>> getList(T input) {
		return this.delegate.getList(input);
	}

	@Override
	public DataResult<Map<String, T>> getMap(T input) {
		return this.delegate.getMap(input);
	}
}
