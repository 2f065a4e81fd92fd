package ru.drarira.vksecrets.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import ru.drarira.vksecrets.loging.L;

/**
 * Conversions for values that come from VK answers, where a number may arrive as "123", "123.0",
 * "-5" or, for big ids parsed as double, "1.23456789E8".
 */
public class ConverterUtil {

    /**
     * "123.0", "123", "-5" and "1.23456789E8" give the whole number; a fractional part is dropped.
     * Returns null for null, an empty or non-numeric string, or a value outside the int range.
     */
    public static Integer getIntFromStringDouble(String value) {
        BigDecimal number = parse(value);
        if (number == null) return null;
        long longValue = number.longValue();
        if (number.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0
                || number.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            L.d("value out of int range = " + value);
            return null;
        }
        return (int) longValue;
    }

    /**
     * Same as getIntFromStringDouble for the long range.
     */
    public static Long getLongFromString(String value) {
        BigDecimal number = parse(value);
        if (number == null) return null;
        if (number.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0
                || number.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
            L.d("value out of long range = " + value);
            return null;
        }
        return number.longValue();
    }

    /**
     * Same as JsonUtils.toMap: nested arrays become ArrayList, objects Map, whole numbers Integer
     * (Long if too big).
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        return JsonUtils.toMap(object);
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private static BigDecimal parse(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        try {
            return new BigDecimal(trimmed);
        } catch (NumberFormatException e) {
            L.d("not a number = " + value);
            return null;
        }
    }
}
