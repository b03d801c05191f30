// Stand-in for the serialization library (JsonOps): codecs reading and writing Gson trees.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** {@link DynamicOps} over Gson's {@link JsonElement}. */
public class JsonOps implements DynamicOps<JsonElement> {
	public static final JsonOps INSTANCE = new JsonOps();

	protected JsonOps() {
	}

	@Override
	public JsonElement createNumeric(Number value) {
		return new JsonPrimitive(value);
	}

	@Override
	public JsonElement createBoolean(boolean value) {
		return new JsonPrimitive(value);
	}

	@Override
	public JsonElement createString(String value) {
		return new JsonPrimitive(value);
	}

	@Override
	public JsonElement createList(List<JsonElement> values) {
		JsonArray array = new JsonArray(values.size());
		values.forEach(array::add);
		return array;
	}

	@Override
	public JsonElement createMap(Map<String, JsonElement> fields) {
		JsonObject object = new JsonObject();
		fields.forEach(object::add);
		return object;
	}

	@Override
	public DataResult<Number> getNumberValue(JsonElement input) {
		// Only a JSON number succeeds in this stub, unlike the library's JsonOps, which also reads
		// a boolean as the number 1 or 0.
		return input instanceof JsonPrimitive primitive && primitive.isNumber()
				? DataResult.success(primitive.getAsNumber())
				: DataResult.error(() -> "Not a number: " + input);
	}

	@Override
	public DataResult<Boolean> getBooleanValue(JsonElement input) {
		// Only a JSON boolean succeeds in this stub, unlike the library's JsonOps, which also
		// reads a number as true when its byte value is not zero.
		return input instanceof JsonPrimitive primitive && primitive.isBoolean()
				? DataResult.success(primitive.getAsBoolean())
				: DataResult.error(() -> "Not a boolean: " + input);
	}

	@Override
	public DataResult<String> getStringValue(JsonElement input) {
		return input instanceof JsonPrimitive primitive && primitive.isString()
				? DataResult.success(primitive.getAsString())
				: DataResult.error(() -> "Not a string: " + input);
	}

	@Override
	public DataResult<List<JsonElement>> getList(JsonElement input) {
		if (!(input instanceof JsonArray array)) {
			return DataResult.error(() -> "Not a list: " + input);
		}
		List<JsonElement> values = new ArrayList<>(array.size());
		array.forEach(values::add);
		return DataResult.success(values);
	}

	@Override
	public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
		if (!(input instanceof JsonObject object)) {
			return DataResult.error(() -> "Not a JSON object: " + input);
		}
		Map<String, JsonElement> fields = new LinkedHashMap<>();
		object.entrySet().forEach(entry -> fields.put(entry.getKey(), entry.getValue()));
		return DataResult.success(fields);
	}
}
