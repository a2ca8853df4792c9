package io.dcloud.uniplugin.base;

import com.google.gson.Gson;

/**
 * JSON conversion. jsonToMap gives a Map for an object and a List for an array, with numbers as
 * Double.
 */
public class GsonUtil {
    private static final Gson gson = new Gson();

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static String objectToJson(Object object) {
        return gson.toJson(object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T jsonToMap(String json) {
        return (T) gson.fromJson(json, Object.class);
    }
}
