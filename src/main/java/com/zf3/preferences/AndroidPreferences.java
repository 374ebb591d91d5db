/*
 * Keeps an in-memory map of typed values that mirrors a private SharedPreferences file, in which
 * every stored key carries a "zf3_" prefix. The constructor loads each stored entry into the map,
 * strips the prefix, and turns longs whose keys are listed in the "doubles" string set back into
 * doubles. Setters update the map at once and queue the same change on one shared editor. Getters
 * read only the map, so a value is visible before it is saved. Nothing reaches storage until
 * commit, which also writes the set of double keys. acceptVisitor hands each entry to a native
 * callback chosen by the value's runtime type.
 */
package com.zf3.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manager of android app persistent preferences. Uses SharedPreferences as storage.
 * */
public class AndroidPreferences
{
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Unprefixed keys whose stored long holds the raw bits of a double; saved under the unprefixed
     * "doubles" key on commit so a reload can tell doubles from longs.
     */
    private Set<String> doubleKeys;
    /**
     * Unprefixed key to boxed value; it is the only source for reads and runs ahead of what
     * storage holds until commit.
     */
    private HashMap<String, Object> values;

    public AndroidPreferences()
    {
        prefs = CoreContext.getInstance().getAppContext().getSharedPreferences("zf3_prefs", Context
                .MODE_PRIVATE);
        editor = prefs.edit();

        // Copied into a new set so that later adds and removes never touch the set instance the
        // preferences returned.
        doubleKeys = new HashSet<>(prefs.getStringSet("doubles", new HashSet<String>()));

        values = new HashMap<>();
        Map<String, ?> rawValues = prefs.getAll();
        for (Map.Entry<String, ?> raw : rawValues.entrySet())
        {
            final String rawKey = raw.getKey();
            // The bookkeeping entry has no prefix and is not a user value, so it is kept out of
            // the map.
            if (rawKey.equals("doubles")) continue;

            // Every other stored key is expected to carry the prefix; for example "zf3_volume"
            // becomes "volume".
            final String key = rawKey.substring("zf3_".length());
            final Object value = raw.getValue();

            // doubles are stored as their raw long bits
            if (value instanceof Long && doubleKeys.contains(key))
            {
                 // Only a Long under a listed key is decoded; a Long under any other key stays a
                 // Long.
                 values.put(key, Double.longBitsToDouble((long) value));
            }
            else
            {
                values.put(key, value);
            }
        }
    }

    private static String toPrefixedKey(String key)
    {
        return "zf3_" + key;
    }

    public void clear()
    {
        // Nothing reaches storage until commit; the map is emptied at once so reads already see no
        // keys. A fresh editor drops the earlier puts, which Android would apply after its clear.
        values.clear();
        doubleKeys.clear();

        editor = prefs.edit();
        editor.clear();
    }

    public void commit()
    {
        // The current set is written on every commit, and apply writes to storage asynchronously.
        editor.putStringSet("doubles", doubleKeys);
        editor.apply();
    }

    public boolean hasKey(String key)
    {
        return values.containsKey(key);
    }

    public String[] allKeys()
    {
        Set<String> keys = values.keySet();
        // Returns a snapshot array, so later sets and erases don't change it.
        return keys.toArray(new String[0]);
    }

    public void erase(String key)
    {
        values.remove(key);
        doubleKeys.remove(key);

        // The removal is only staged on the editor and is lost from storage unless commit follows.
        editor.remove(toPrefixedKey(key));
    }

    public void setInt(String key, int value)
    {
        values.put(key, value);

        editor.putInt(toPrefixedKey(key), value);
    }

    public int getInt(String key, int defaultValue)
    {
        // The stored type must match exactly: after setInt("a", 5), getLong("a", 0) returns 0
        // because an Integer is not a Long.
        if (values.get(key) instanceof Integer)
        {
            return (int) values.get(key);
        }
        else
        {
            return defaultValue;
        }
    }

    public void setLong(String key, long value)
    {
        values.put(key, value);
        // Dropping the key matters, because a long left under a listed key would come back as a
        // double after a reload.
        doubleKeys.remove(key);

        editor.putLong(toPrefixedKey(key), value);
    }

    public long getLong(String key, long defaultValue)
    {
        if (values.get(key) instanceof Long)
        {
            return (long) values.get(key);
        }
        else
        {
            return defaultValue;
        }
    }

    public void setFloat(String key, float value)
    {
        values.put(key, value);

        editor.putFloat(toPrefixedKey(key), value);
    }

    public float getFloat(String key, float defaultValue)
    {
        if (values.get(key) instanceof Float)
        {
            return (float) values.get(key);
        }
        else
        {
            return defaultValue;
        }
    }

    public void setDouble(String key, double value)
    {
        values.put(key, value);

        // SharedPreferences has no double type, so the bits go in as a long and the key is
        // recorded for decoding when the map is loaded again.
        editor.putLong(toPrefixedKey(key), Double.doubleToRawLongBits(value));
        doubleKeys.add(key);
    }

    public double getDouble(String key, double defaultValue)
    {
        if (values.get(key) instanceof Double)
        {
            return (double) values.get(key);
        }
        else
        {
            return defaultValue;
        }
    }

    public void setBool(String key, boolean value)
    {
        values.put(key, value);

        editor.putBoolean(toPrefixedKey(key), value);
    }

    public boolean getBool(String key, boolean defaultValue)
    {
        if (values.get(key) instanceof Boolean)
        {
            return (boolean) values.get(key);
        }
        else
        {
            return defaultValue;
        }
    }

    public void setString(String key, String value)
    {
        values.put(key, value);

        editor.putString(toPrefixedKey(key), value);
    }

    public String getString(String key, String defaultValue)
    {
        Object value = values.get(key);
        // A null stored value also fails the instanceof test and yields the default.
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * The visitor handle is passed through unchanged to each native callback, and entries arrive
     * in HashMap order, which is unspecified.
     */
    public void acceptVisitor(long visitor)
    {
        for (Map.Entry<String, Object> e : values.entrySet())
        {
            String key = e.getKey();
            Object value = e.getValue();

            // Doubles are kept as Double in the map, so they reach onDouble and never onLong.
            if (value instanceof Integer)
            {
                onInt(visitor, key, (int) value);
            }
            else if (value instanceof String)
            {
                onString(visitor, key, (String) value);
            }
            else if (value instanceof Boolean)
            {
                onBool(visitor, key, (boolean) value);
            }
            else if (value instanceof Float)
            {
                onFloat(visitor, key, (float) value);
            }
            else if (value instanceof Long)
            {
                onLong(visitor, key, (long) value);
            }
            else if (value instanceof Double)
            {
                onDouble(visitor, key, (double) value);
            }
            else
            {
                // A null value, e.g. from setString, is reported as of type [null].
                ZLog.error("Preferences", String.format("Value of unknown type [%s] for key " +
                        "[%s].", value == null ? null : value.getClass().toString(), key));
            }
        }
    }

    private native static void onInt(long visitor, String key, int value);

    private native static void onString(long visitor, String key, String value);

    private native static void onBool(long visitor, String key, boolean value);

    private native static void onFloat(long visitor, String key, float value);

    private native static void onLong(long visitor, String key, long value);

    private native static void onDouble(long visitor, String key, double value);
}
