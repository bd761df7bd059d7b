/* Stand-in for the Wearable data layer of Google Play services (not to be had here): a map of
 * named values. */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    final Map<String, Object> values = new HashMap<String, Object>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public float getFloat(String key) {
        Object value = values.get(key);
        return value instanceof Float ? (Float) value : 0f;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataMap && values.equals(((DataMap) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
