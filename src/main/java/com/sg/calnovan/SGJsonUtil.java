/*
 * Null-safe wrappers over org.json reads and writes: each getter returns the caller's default when
 * the container is null or the key or index is missing or cannot be read as the requested type,
 * and each setter does nothing on a null container and only prints exceptions. Serialization uses
 * a four-space indent and falls back to an empty literal for null.
 */
package com.sg.calnovan;

import org.json.JSONArray;
import org.json.JSONObject;

/**
   json object encapsulation class
*/
public class SGJsonUtil {
	/**
	   create json object with string
	   @param jsonStr json string

	   @return json object
	 */
	public static JSONObject createJSONObject(String jsonStr) {
		// A null string gives an empty object, but a string that fails to parse gives null, so
		// callers must null-check the result.
		try {
			JSONObject json;
			if (jsonStr != null) {
				json = new JSONObject(jsonStr);
			}
			else {
				json = new JSONObject();
			}
			return json;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	   create json object
	   @return json object
	 */
	public static JSONObject createJSONObject() {
		return createJSONObject(null);
	}

	/**
	   create json array
	   @param obj parent object
	   @param key field key

	   @return json array
	 */
	public static JSONArray createJSONArray(JSONObject obj, String key) {
		// Attaches a new empty array to obj under key, replacing any existing value, and returns
		// it so callers can fill it in place; a null obj or a failed put gives null.
		if (obj != null) {
			try {
				JSONArray arr = new JSONArray();
				obj.put(key, arr);
				return arr;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	   get json object array field object
	   @param obj json parent object
	   @param idx array index
	   @param defObj default value

	   @return json object
	 */
	public static JSONObject getJSONArrayObject(JSONArray obj, int idx, JSONObject defObj) {
		// An index out of range or an element that is not an object yields defObj without logging.
		if (obj != null) {
			try {
				return obj.getJSONObject(idx);
			}
			catch (Exception e) {
			}
		}
		return defObj;
	}

	public static void putJSONArrayObject(JSONArray arr, JSONObject obj) {
		if (arr != null) {
			try {
				arr.put(obj);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like every getter here, a failure returns defVal silently, whereas the putters print the
	 * exception.
	 */
	public static String getJSONObjectString(JSONObject obj, String key, String defVal) {
		if (obj != null) {
			try {
				return obj.getString(key);
			}
			catch (Exception e) {
			}
		}
		return defVal;
	}

	public static int getJSONObjectInt(JSONObject obj, String key, int defVal) {
		if (obj != null) {
			try {
				return obj.getInt(key);
			}
			catch (Exception e) {
			}
		}
		return defVal;
	}

	public static long getJSONObjectLong(JSONObject obj, String key, long defVal) {
		if (obj != null) {
			try {
				return obj.getLong(key);
			}
			catch (Exception e) {
			}
		}
		return defVal;
	}

	public static double getJSONObjectDouble(JSONObject obj, String key, double defVal) {
		if (obj != null) {
			try {
				return obj.getDouble(key);
			}
			catch (Exception e) {
			}
		}
		return defVal;
	}

	public static JSONObject getJSONObjectObject(JSONObject obj, String key, JSONObject defVal) {
		if (obj != null) {
			try {
				return obj.getJSONObject(key);
			}
			catch (Exception e) {
			}
		}
		return defVal;
	}

	public static JSONArray getJSONObjectArray(JSONObject obj, String key, JSONArray defVal) {
		if (obj != null) {
			try {
				return obj.getJSONArray(key);
			}
			catch (Exception e) {
			}
		}
		return defVal;
	}

	/**
	 * A failed put is printed and ignored, leaving obj as it was.
	 */
	public static void putJSONObjectString(JSONObject obj, String key, String val) {
		if (obj != null) {
			try {
				obj.put(key, val);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void putJSONObjectInt(JSONObject obj, String key, int val) {
		if (obj != null) {
			try {
				obj.put(key, val);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void putJSONObjectLong(JSONObject obj, String key, long val) {
		if (obj != null) {
			try {
				obj.put(key, val);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * org.json rejects NaN and infinite values, so they are printed and not stored.
	 */
	public static void putJSONObjectDouble(JSONObject obj, String key, double val) {
		if (obj != null) {
			try {
				obj.put(key, val);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void putJSONObjectObject(JSONObject obj, String key, JSONObject val) {
		if (obj != null) {
			try {
				obj.put(key, val);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pretty-prints with INDENT_SPACES per nesting level; a null object or a failed toString gives
	 * "{\n}\n".
	 */
	public static String stringifyJSONObject(JSONObject obj) {
		if (obj != null) {
			try {
				return obj.toString(INDENT_SPACES);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "{\n}\n";
	}

	/**
	 * Same as stringifyJSONObject, with "[\n]\n" as the fallback.
	 */
	public static String stringifyJSONArray(JSONArray obj) {
		if (obj != null) {
			try { 
				return obj.toString(INDENT_SPACES);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "[\n]\n";
	}

	/**
	 * Indent width shared by both stringify methods.
	 */
	private static final int INDENT_SPACES = 4;
}
