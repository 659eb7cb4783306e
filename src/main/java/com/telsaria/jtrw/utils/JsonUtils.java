/*
 * Converts between JSON text, Maps and objects through one shared Gson instance.
 */
package com.telsaria.jtrw.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.Map;

/**
 * JSON 与 Map、对象之间的转换（Gson）。
 */
public class JsonUtils {

    // 整数保持为 Long（而不是 Double），转回字符串时不会变成 "1.0"
    private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * JSON 对象转 Map，内容无效时返回 null
     */
    public static Map<String, Object> getMap(String json) {
        try {
            // JSON that is not an object, such as an array, makes Gson throw, and this method
            // returns null instead.
            return gson.fromJson(json, Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object mapToBean(Map map, Class<?> clazz) {
        // The map goes through a JsonElement tree rather than text; unlike getMap, any failure
        // here is thrown to the caller.
        return gson.fromJson(gson.toJsonTree(map), clazz);
    }

    public static String objToJson(Object obj) {
        return gson.toJson(obj);
    }
}
