package com.mi.drariro.kv;

import android.util.Base64;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The store's snapshot file: UTF-8 JSON {@code {"version":v,"entries":[[type,key,value],...]}}.
 * Types are Transaction's type bytes. Keys, texts, numbers, booleans and set elements are written
 * as text and, as in Transaction, passed through the encoder; byte arrays are Base64 text.
 */
final class MapSerializer {
    private MapSerializer() {
    }

    static Pair<String, HashMap<String, Object>> readMap(BufferedReader reader, DrariRoKVStore.Encoder encoder) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            text.append(line).append('\n');
        }
        try {
            JSONObject json = new JSONObject(text.toString());
            JSONArray entries = json.getJSONArray("entries");
            HashMap<String, Object> map = new HashMap<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONArray entry = entries.getJSONArray(i);
                map.put(decode(entry, 1, encoder), readValue((byte) entry.getInt(0), entry, encoder));
            }
            return new Pair<>(json.isNull("version") ? null : json.getString("version"), map);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("map file is corrupt: " + e);
        }
    }

    static void writeMap(BufferedWriter writer, String version, HashMap<String, Object> map, DrariRoKVStore.Encoder encoder) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                JSONArray entry = new JSONArray().put(typeOf(e.getValue())).put(encode(e.getKey(), encoder));
                if (e.getValue() instanceof Set) {
                    JSONArray set = new JSONArray();
                    for (Object element : (Set<?>) e.getValue()) {
                        set.put(encode((String) element, encoder));
                    }
                    entry.put(set);
                } else if (e.getValue() instanceof byte[]) {
                    entry.put(encode(Base64.encodeToString((byte[]) e.getValue(), Base64.NO_WRAP), encoder));
                } else {
                    entry.put(encode(String.valueOf(e.getValue()), encoder));
                }
                entries.put(entry);
            }
            writer.write(new JSONObject().put("version", version == null ? JSONObject.NULL : version)
                    .put("entries", entries).toString());
        } catch (JSONException e) {
            throw new IOException("map write failed: " + e);
        }
    }

    private static Object readValue(byte type, JSONArray entry, DrariRoKVStore.Encoder encoder) throws JSONException, IOException {
        if (type == Transaction.TYPE_SET) {
            JSONArray array = entry.getJSONArray(2);
            Set<String> set = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                set.add(decode(array, i, encoder));
            }
            return set;
        }
        String text = decode(entry, 2, encoder);
        switch (type) {
            case Transaction.TYPE_INT:
                return Integer.parseInt(text);
            case Transaction.TYPE_LONG:
                return Long.parseLong(text);
            case Transaction.TYPE_FLOAT:
                return Float.parseFloat(text);
            case Transaction.TYPE_BOOLEAN:
                return Boolean.parseBoolean(text);
            case Transaction.TYPE_STRING:
                return text;
            case Transaction.TYPE_BYTES:
                return Base64.decode(text, Base64.NO_WRAP);
            default:
                throw new IOException("unknown type " + type);
        }
    }

    private static byte typeOf(Object value) throws IOException {
        if (value instanceof Integer) return Transaction.TYPE_INT;
        if (value instanceof Long) return Transaction.TYPE_LONG;
        if (value instanceof Float) return Transaction.TYPE_FLOAT;
        if (value instanceof Boolean) return Transaction.TYPE_BOOLEAN;
        if (value instanceof String) return Transaction.TYPE_STRING;
        if (value instanceof Set) return Transaction.TYPE_SET;
        if (value instanceof byte[]) return Transaction.TYPE_BYTES;
        throw new IOException("unsupported value " + value);
    }

    private static Object encode(String text, DrariRoKVStore.Encoder encoder) {
        if (text == null) {
            return JSONObject.NULL;
        }
        return encoder == null ? text : encoder.encode(text);
    }

    private static String decode(JSONArray array, int index, DrariRoKVStore.Encoder encoder) throws JSONException {
        if (array.isNull(index)) {
            return null;
        }
        String text = array.getString(index);
        return encoder == null ? text : encoder.decode(text);
    }
}
