/*
 * Converts org.json trees into plain collections by recursion, so nested objects and arrays are
 * converted at every depth. JSON asset files are loaded through the same conversion.
 */
package com.belratix.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON into model maps: objects become StormHashMaps, arrays ArrayLists, JSON null null.
 */
public class ModelObjectManager {

    public StormHashMap parseHashMap(JSONObject json) throws JSONException {
        StormHashMap result = new StormHashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, parseValue(json.get(key)));
        }
        return result;
    }

    /**
     * Anything that is not an object, an array or JSON null, such as strings, numbers and
     * booleans, is returned as org.json gave it.
     */
    private Object parseValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return parseHashMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(parseValue(array.get(i)));
            }
            return list;
        }
        // Mapping JSONObject.NULL to null lets StormHashMap's typed reads treat a JSON null like
        // an absent key.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Reads a JSON data file shipped in the app's assets, such as the game's definitions.
     */
    public static StormHashMap loadAsset(String name) {
        try (InputStream in = RootAppBase.instance().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop. All bytes are gathered before
            // decoding, so a multi-byte UTF-8 character split across two reads still decodes
            // correctly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Each call reads and parses the file again; Item and Quest keep their own caches of
            // what they load.
            return new ModelObjectManager().parseHashMap(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            // A missing or malformed asset surfaces as an unchecked exception naming the file,
            // with the cause attached.
            throw new IllegalStateException("cannot read " + name, e);
        }
    }
}
