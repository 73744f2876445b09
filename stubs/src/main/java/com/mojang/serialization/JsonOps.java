// Stand-in for Mojang DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public Optional<List<JsonElement>> getList(JsonElement input) {
        if (input == null || !input.isJsonArray()) {
            return Optional.empty();
        }
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement element : (JsonArray) input) {
            list.add(element);
        }
        return Optional.of(list);
    }

    @Override
    public Optional<String> getString(JsonElement input) {
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()
                ? Optional.of(input.getAsString()) : Optional.empty();
    }

    @Override
    public Optional<JsonElement> get(JsonElement input, String key) {
        return input != null && input.isJsonObject() ? Optional.ofNullable(input.getAsJsonObject().get(key)) : Optional.empty();
    }

    /**
     * A JSON boolean gives empty here, unlike the library's JsonOps, which reads true and false as
     * the numbers 1 and 0.
     */
    @Override
    public Optional<Number> getNumberValue(JsonElement input) {
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber()
                ? Optional.of(input.getAsNumber()) : Optional.empty();
    }

    /**
     * A JSON number gives empty here, unlike the library's JsonOps, which reads a nonzero number
     * as true.
     */
    @Override
    public Optional<Boolean> getBooleanValue(JsonElement input) {
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isBoolean()
                ? Optional.of(input.getAsBoolean()) : Optional.empty();
    }

    @Override
    public JsonElement createString(String value) {
        return new com.google.gson.JsonPrimitive(value);
    }

    @Override
    public JsonElement createInt(int value) {
        return new com.google.gson.JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new com.google.gson.JsonPrimitive(value);
    }

    @Override
    public JsonElement createMap(java.util.Map<String, JsonElement> fields) {
        com.google.gson.JsonObject object = new com.google.gson.JsonObject();
        fields.forEach(object::add);
        return object;
    }

    @Override
    public JsonElement createList(List<JsonElement> elements) {
        JsonArray array = new JsonArray();
        elements.forEach(array::add);
        return array;
    }
}
