package com.cyveren.lib.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Fills a bean's public fields from the JSON keys of the same name.
 */
public class ReflectionFactory {

	/**
	 * Makes a new object and fills it; the object's own onParseJson is not called.
	 */
	public static <T> T create(JSONObject json, Class<T> clazz) throws Exception {
		// The class needs a no-argument constructor that can be reached from here; otherwise this
		// throws.
		T object = clazz.getDeclaredConstructor().newInstance();
		fillProperty(json, object);
		return object;
	}

	/**
	 * Public fields, inherited ones included, take the value of their key when the key is present
	 * and not null; keys of other types than text, numbers and booleans are left alone.
	 */
	public static void fillProperty(JSONObject json, Object object) throws Exception {
		// Only public fields are listed, inherited ones included; private fields are never filled.
		for (Field field : object.getClass().getFields()) {
			String name = field.getName();
			// Static and final fields are skipped. field.set on a final instance field would
			// throw.
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
					|| !json.has(name) || json.isNull(name)) {
				continue;
			}
			Class<?> type = field.getType();
			if (type == String.class) {
				field.set(object, json.getString(name));
			} else if (type == int.class || type == Integer.class) {
				// org.json coerces here, so "12" and 12.7 both give 12. A value that can't be read
				// as the field's type throws, leaving any fields already set in place.
				field.set(object, json.getInt(name));
			} else if (type == long.class || type == Long.class) {
				field.set(object, json.getLong(name));
			} else if (type == double.class || type == Double.class) {
				field.set(object, json.getDouble(name));
			} else if (type == float.class || type == Float.class) {
				// JSONObject has no float getter, so the double is narrowed; for example 0.1
				// becomes 0.1f.
				field.set(object, (float) json.getDouble(name));
			} else if (type == boolean.class || type == Boolean.class) {
				field.set(object, json.getBoolean(name));
			}
		}
	}
}
