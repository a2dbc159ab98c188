package com.gardafen.members.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts between JSON and plain collections: objects become HashMaps and arrays ArrayLists (and
 * back), nested values included; JSON null becomes null.
 */
public final class JsonLists {
	private JsonLists() {
	}

	/** The object's entries; a null object gives an empty map. */
	public static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<>();
		if (json == null) {
			return map;
		}
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(key, unwrap(json.get(key)));
		}
		return map;
	}

	/** The array's values, in order; a null array gives an empty list. */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> toList(JSONArray array) throws JSONException {
		ArrayList<Object> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(unwrap(array.get(i)));
			}
		}
		return (ArrayList<T>) list;
	}

	private static Object unwrap(Object value) throws JSONException {
		if (value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		return value;
	}

	/** A JSON object of the map's entries; maps and collections inside become objects and arrays. */
	public static JSONObject toJsonObject(Map<String, ?> map) throws JSONException {
		JSONObject json = new JSONObject();
		if (map == null) {
			return json;
		}
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			json.put(entry.getKey(), wrap(entry.getValue()));
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private static Object wrap(Object value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Map) {
			return toJsonObject((Map<String, ?>) value);
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(wrap(item));
			}
			return array;
		}
		return value;
	}
}
