// Stand-in for the serialization library (DynamicOps): the primitive reads and writes a codec makes on one data format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** Creates and reads the values of one format (JSON here); maps have string keys. */
public interface DynamicOps<T> {
	T createNumeric(Number value);

	T createBoolean(boolean value);

	T createString(String value);

	T createList(List<T> values);

	T createMap(Map<String, T> fields);

	DataResult<Number> getNumberValue(T input);

	DataResult<Boolean> getBooleanValue(T input);

	DataResult<String> getStringValue(T input);

	DataResult<List<T>> getList(T input);

	DataResult<Map<String, T>> getMap(T input);
}
