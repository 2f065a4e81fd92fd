package ru.drarira.vksecrets.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.drarira.vksecrets.loging.L;

/**
 * List helpers for profile fields that VK gives as comma-separated text (interests, music,
 * movies...) or as arrays (langs), and for paging user lists.
 */
public class ArrayManager {

    private static final String SEPARATOR = ", ";

    public interface OnCheckElementsGoneAndNew {
        /**
         * The elements of the old value missing from the new one, joined with ", ".
         */
        void onGoneElements(String description);

        /**
         * The elements of the new value missing from the old one, joined with ", ".
         */
        void onNewElements(String description);
    }

    /**
     * Joins the elements with ", ", the same separator checkGoneAndNewElements splits on:
     * ["Русский", "English"] gives "Русский, English". Null gives "".
     */
    public static String listToString(List<String> list) {
        if (list == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            if (item == null) continue;
            if (sb.length() > 0) sb.append(SEPARATOR);
            sb.append(item.trim());
        }
        return sb.toString();
    }

    /**
     * Splits both values on commas, trims each element and compares them as sets. Each callback
     * is made at most once and only when its side is not empty: "a, b" to "b, c" gives
     * onGoneElements("a") and onNewElements("c"). A null old value counts as empty.
     */
    public static void checkGoneAndNewElements(String oldElements, String newElements, OnCheckElementsGoneAndNew listener) {
        Set<String> oldSet = split(oldElements);
        Set<String> newSet = split(newElements);

        List<String> gone = new ArrayList<>();
        for (String item : oldSet) {
            if (!newSet.contains(item)) gone.add(item);
        }
        List<String> added = new ArrayList<>();
        for (String item : newSet) {
            if (!oldSet.contains(item)) added.add(item);
        }
        L.d("gone = " + gone + " new = " + added);

        if (listener == null) return;
        if (!gone.isEmpty()) listener.onGoneElements(listToString(gone));
        if (!added.isEmpty()) listener.onNewElements(listToString(added));
    }

    /**
     * Appends to target, in order, each row of add whose key value is not in target yet (nor
     * earlier in add). Values are compared as whole numbers when they are numeric, so 123, 123.0
     * and "123" are the same key.
     */
    public static void mergeListWithoutDuplicate(List<Map<String, Object>> target, List<Map<String, Object>> add, String key) {
        if (target == null || add == null) return;

        Set<String> keys = new HashSet<>();
        for (Map<String, Object> item : target) {
            if (item != null) keys.add(keyOf(item.get(key)));
        }
        for (Map<String, Object> item : add) {
            if (item == null) continue;
            String value = keyOf(item.get(key));
            if (keys.add(value)) {
                target.add(item);
            }
        }
    }

    private static Set<String> split(String elements) {
        Set<String> result = new LinkedHashSet<>();
        if (elements == null) return result;
        for (String item : elements.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }

    private static String keyOf(Object value) {
        if (value == null) return "null";
        Long number = ConverterUtil.getLongFromString(value.toString());
        return number != null ? number.toString() : value.toString();
    }
}
