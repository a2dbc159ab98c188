// Stand-in for ActiveAndroid (com.activeandroid, not served by Maven Central): only the members
// this project calls, written from its callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The table of one Model class: its name, its columns (the @Column fields of the class and its
 * superclasses) and the mapping between field values and SQLite values. The table is created the
 * first time the class is used. A Model field is stored as the row id it refers to and loaded back
 * as that row's object.
 *
 * Rows loaded from the database are kept in an identity map (weakly), so within one run a row is one
 * object: a field's screen is the very screen that was loaded, and reference cycles (screen, action,
 * field) resolve.
 */
public final class TableInfo {
	static final String ID = "Id";

	private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();
	private static final Map<String, WeakReference<Model>> LOADED = new HashMap<>();

	final Class<? extends Model> type;
	final String name;
	private final List<Field> fields = new ArrayList<>();
	private final List<String> columns = new ArrayList<>();
	private boolean created;

	private TableInfo(Class<? extends Model> type) {
		this.type = type;
		Table table = type.getAnnotation(Table.class);
		if (table == null) {
			throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
		}
		this.name = table.name();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column == null) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
				columns.add(column.name());
			}
		}
	}

	/** The table of a Model class, created in the database on first use. */
	public static TableInfo of(Class<?> type) {
		synchronized (TABLES) {
			TableInfo info = TABLES.get(type);
			if (info == null) {
				info = new TableInfo(type.asSubclass(Model.class));
				TABLES.put(type, info);
			}
			if (!info.created) {
				ActiveAndroid.getDatabase().execSQL(info.createSql());
				info.created = true;
			}
			return info;
		}
	}

	/** A newly opened database has none of the tables yet, and no loaded rows. */
	static void reset() {
		synchronized (TABLES) {
			for (TableInfo info : TABLES.values()) {
				info.created = false;
			}
		}
		synchronized (LOADED) {
			LOADED.clear();
		}
	}

	public String getName() {
		return name;
	}

	private String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name))
				.append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (int i = 0; i < fields.size(); i++) {
			sql.append(", ").append(quote(columns.get(i))).append(' ').append(sqlType(fields.get(i).getType()));
		}
		return sql.append(')').toString();
	}

	private static String quote(String identifier) {
		return '"' + identifier + '"';
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class || t.isEnum()) {
			return "TEXT";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		if (t == byte[].class) {
			return "BLOB";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class
				|| t == Date.class || Model.class.isAssignableFrom(t)) {
			return "INTEGER";
		}
		throw new IllegalArgumentException("Unsupported column type " + t.getName());
	}

	ContentValues toValues(Model model) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < fields.size(); i++) {
			String column = columns.get(i);
			Object value;
			try {
				value = fields.get(i).get(model);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			value = toSql(value);
			if (value == null) {
				values.putNull(column);
			} else if (value instanceof Long) {
				values.put(column, (Long) value);
			} else if (value instanceof Double) {
				values.put(column, (Double) value);
			} else if (value instanceof byte[]) {
				values.put(column, (byte[]) value);
			} else {
				values.put(column, (String) value);
			}
		}
		return values;
	}

	/** A value as SQLite stores it: null, Long, Double, byte[] or String. */
	static Object toSql(Object value) {
		if (value == null || value instanceof Long || value instanceof Double || value instanceof byte[]
				|| value instanceof String) {
			return value;
		}
		if (value instanceof Model) {
			return ((Model) value).getId();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		if (value instanceof Float) {
			return ((Float) value).doubleValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value.toString();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object fromSql(Object raw, Class<?> t) {
		if (raw == null) {
			return null;
		}
		if (t == String.class) {
			return raw.toString();
		}
		if (t == byte[].class) {
			return raw instanceof byte[] ? raw : raw.toString().getBytes();
		}
		if (t.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) t, raw.toString());
		}
		if (Model.class.isAssignableFrom(t)) {
			return load((Class<? extends Model>) t, ((Number) raw).longValue());
		}
		Number number = raw instanceof Number ? (Number) raw : Double.valueOf(raw.toString());
		if (t == boolean.class || t == Boolean.class) {
			return number.longValue() != 0;
		}
		if (t == int.class || t == Integer.class) {
			return number.intValue();
		}
		if (t == long.class || t == Long.class) {
			return number.longValue();
		}
		if (t == short.class || t == Short.class) {
			return number.shortValue();
		}
		if (t == byte.class || t == Byte.class) {
			return number.byteValue();
		}
		if (t == double.class || t == Double.class) {
			return number.doubleValue();
		}
		if (t == float.class || t == Float.class) {
			return number.floatValue();
		}
		if (t == Date.class) {
			return new Date(number.longValue());
		}
		throw new IllegalArgumentException("Unsupported column type " + t.getName());
	}

	/** The object of row id in the table of type, or null when there is no such row. */
	static <T extends Model> T load(Class<T> type, long id) {
		T cached = type.cast(cached(of(type).name, id));
		if (cached != null) {
			return cached;
		}
		List<Model> rows = of(type).select(ID + " = ?", new Object[]{id}, null, "1");
		return rows.isEmpty() ? null : type.cast(rows.get(0));
	}

	private static Model cached(String table, long id) {
		synchronized (LOADED) {
			WeakReference<Model> ref = LOADED.get(table + ':' + id);
			return ref == null ? null : ref.get();
		}
	}

	private static void remember(String table, Model model) {
		synchronized (LOADED) {
			if (LOADED.size() > 4096) {
				for (Iterator<WeakReference<Model>> it = LOADED.values().iterator(); it.hasNext(); ) {
					if (it.next().get() == null) {
						it.remove();
					}
				}
			}
			LOADED.put(table + ':' + model.getId(), new WeakReference<>(model));
		}
	}

	/** After a save or delete, a different object loaded for the same row no longer stands for it. */
	static void forget(String table, Model model) {
		synchronized (LOADED) {
			String key = table + ':' + model.getId();
			WeakReference<Model> ref = LOADED.get(key);
			if (ref != null && ref.get() != model) {
				LOADED.remove(key);
			}
		}
	}

	static void forgetRow(String table, long id) {
		synchronized (LOADED) {
			LOADED.remove(table + ':' + id);
		}
	}

	/** SELECT * FROM table [WHERE where] [ORDER BY orderBy] [LIMIT limit], each row as its object. */
	public List<Model> select(String where, Object[] args, String orderBy, String limit) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(name));
		if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit);
		}

		// Rows are read out first and turned into objects after the cursor is closed, since
		// references load further rows.
		List<Object[]> rows = new ArrayList<>();
		String[] names;
		Cursor cursor = query(sql.toString(), args);
		try {
			names = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < names.length; i++) {
					switch (cursor.getType(i)) {
						case Cursor.FIELD_TYPE_INTEGER:
							row[i] = cursor.getLong(i);
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							row[i] = cursor.getDouble(i);
							break;
						case Cursor.FIELD_TYPE_STRING:
							row[i] = cursor.getString(i);
							break;
						case Cursor.FIELD_TYPE_BLOB:
							row[i] = cursor.getBlob(i);
							break;
						default:
							row[i] = null;
					}
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}

		List<Model> models = new ArrayList<>(rows.size());
		for (Object[] row : rows) {
			models.add(toModel(names, row));
		}
		return models;
	}

	private Model toModel(String[] names, Object[] row) {
		Map<String, Object> byColumn = new HashMap<>();
		for (int i = 0; i < names.length; i++) {
			byColumn.put(names[i], row[i]);
		}
		long id = ((Number) byColumn.get(ID)).longValue();
		Model cached = cached(name, id);
		if (cached != null) {
			return cached;
		}

		Model model;
		try {
			Constructor<? extends Model> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			model = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
		model.setId(id);
		// Remembered before its columns are read, so a reference back to this row finds it.
		remember(name, model);

		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			Object value = fromSql(byColumn.get(columns.get(i)), field.getType());
			if (value == null && field.getType().isPrimitive()) {
				continue;
			}
			try {
				field.set(model, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return model;
	}

	/** Runs a query with its arguments bound by type (null, integer, real, blob or text). */
	public static Cursor query(String sql, final Object[] args) {
		SQLiteDatabase database = ActiveAndroid.getDatabase();
		return database.rawQueryWithFactory((db, driver, editTable, query) -> {
			bind(query, args);
			return new SQLiteCursor(driver, editTable, query);
		}, sql, null, null);
	}

	private static void bind(SQLiteProgram program, Object[] args) {
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			Object value = toSql(args[i]);
			int index = i + 1;
			if (value == null) {
				program.bindNull(index);
			} else if (value instanceof Long) {
				program.bindLong(index, (Long) value);
			} else if (value instanceof Double) {
				program.bindDouble(index, (Double) value);
			} else if (value instanceof byte[]) {
				program.bindBlob(index, (byte[]) value);
			} else {
				program.bindString(index, (String) value);
			}
		}
	}
}
