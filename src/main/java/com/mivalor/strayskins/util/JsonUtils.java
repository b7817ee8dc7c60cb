/*
 * Shared JSON helpers: one reusable Gson instance, and decoding of a textures property's Base64
 * value into its JSON object.
 */
package com.mivalor.strayskins.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class JsonUtils {

    public static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /**
     * 把 textures 属性的 Base64 值解码为 JSON 对象；无法解码时返回 null。
     */
    public static JsonObject skinPropertyToJson(Property property) {
        if (property == null || property.value() == null) return null;
        try {
            // The decoded bytes are read as UTF-8. Invalid Base64, malformed JSON and a non-object
            // root all throw inside the try and give null.
            String json = new String(Base64.getDecoder().decode(property.value()), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
