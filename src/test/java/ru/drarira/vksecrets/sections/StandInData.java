package ru.drarira.vksecrets.sections;

import java.lang.reflect.Method;

import vkapi.VkApiServer;

/**
 * Changes and reads the VK stand-in's live data as JSON text. The stand-in's Gson classes are those
 * of the test JVM, not of Robolectric's sandbox, so they are reached by reflection here.
 */
public class StandInData {

    /** Adds a row (JSON text) to a table of the data ("users", "messages"...). */
    public static void add(VkApiServer vk, String table, String row) {
        Object data = data(vk);
        synchronized (data) {
            Object array = call(data, "getAsJsonArray", table);
            call(array, "add", parse(data, row));
        }
    }

    /** Sets a key of the data to a value (JSON text). */
    public static void put(VkApiServer vk, String key, String value) {
        Object data = data(vk);
        synchronized (data) {
            call(data, "add", key, parse(data, value));
        }
    }

    /** The JSON text of a key of the data. */
    static String get(VkApiServer vk, String key) {
        Object data = data(vk);
        synchronized (data) {
            return call(data, "get", key).toString();
        }
    }

    private static Object data(VkApiServer vk) {
        try {
            return VkApiServer.class.getMethod("data").invoke(vk);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object parse(Object data, String json) {
        try {
            Class<?> parser = Class.forName("com.google.gson.JsonParser", true, data.getClass().getClassLoader());
            return parser.getMethod("parse", String.class).invoke(parser.getConstructor().newInstance(), json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
            try {
                return m.invoke(target, args);
            } catch (IllegalArgumentException wrongOverload) {
                // another method of that name
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no " + name);
    }
}
