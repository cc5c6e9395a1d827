package cn.telvebex.gamecommunity.utility;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wire format of resources: a JSON object whose keys are the field names of the resource class.
 * Dates travel as epoch millis; blobs, static and transient fields stay off the wire.
 */
public class JsonUtil {

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.getType() == byte[].class
						|| f.isSynthetic())
					continue;
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	public static JSONObject toJson(Object o) {
		JSONObject json = new JSONObject();
		try {
			for (Field f : fields(o.getClass())) {
				Object value = f.get(o);
				if (value instanceof Date)
					value = ((Date) value).getTime();
				else if (value instanceof List)
					value = new JSONArray((List<?>) value);
				if (value != null)
					json.put(f.getName(), value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	public static <T> T fromJson(JSONObject o, Class<T> type) {
		if (o == null)
			return null;
		try {
			java.lang.reflect.Constructor<T> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			T obj = ctor.newInstance();
			for (Field f : fields(type)) {
				if (!o.has(f.getName()) || o.isNull(f.getName()))
					continue;
				String key = f.getName();
				Class<?> t = f.getType();
				if (t == String.class)
					f.set(obj, o.getString(key));
				else if (t == int.class || t == Integer.class)
					f.set(obj, o.getInt(key));
				else if (t == long.class || t == Long.class)
					f.set(obj, o.getLong(key));
				else if (t == boolean.class || t == Boolean.class)
					f.set(obj, o.getBoolean(key));
				else if (t == double.class || t == Double.class)
					f.set(obj, o.getDouble(key));
				else if (t == float.class || t == Float.class)
					f.set(obj, (float) o.getDouble(key));
				else if (t == Date.class)
					f.set(obj, new Date(o.getLong(key)));
				else if (List.class.isAssignableFrom(t)) {
					Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
					JSONArray a = o.getJSONArray(key);
					List<Object> list = new ArrayList<Object>();
					for (int i = 0; i < a.length(); i++)
						list.add(item == String.class ? a.getString(i) : fromJson(a.getJSONObject(i), item));
					f.set(obj, list);
				}
			}
			return obj;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> ArrayList<T> listFromJson(JSONArray a, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		if (a != null) {
			for (int i = 0; i < a.length(); i++)
				list.add(fromJson(a.optJSONObject(i), type));
		}
		return list;
	}
}
