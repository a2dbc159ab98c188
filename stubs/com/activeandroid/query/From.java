// Stand-in for ActiveAndroid (com.activeandroid, not served by Maven Central): only the members
// this project calls, written from its callers.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rows of one table, narrowed by where clauses and ordered; the "?" in a clause take args. */
public final class From {
	private final TableInfo table;
	private String where;
	private final List<Object> args = new ArrayList<>();
	private String orderBy;

	From(Class<? extends Model> type) {
		this.table = TableInfo.of(type);
	}

	/** Adds a condition; several where calls must all hold. */
	public From where(String clause, Object... args) {
		where = where == null ? "(" + clause + ")" : where + " AND (" + clause + ")";
		if (args != null) {
			this.args.addAll(Arrays.asList(args));
		}
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		return (List<T>) table.select(where, args.toArray(), orderBy, null);
	}

	/** The first matching row, or null when none matches. */
	@SuppressWarnings("unchecked")
	public <T extends Model> T executeSingle() {
		List<Model> rows = table.select(where, args.toArray(), orderBy, "1");
		return rows.isEmpty() ? null : (T) rows.get(0);
	}

	public boolean exists() {
		String sql = "SELECT 1 FROM \"" + table.getName() + '"' + (where != null ? " WHERE " + where : "") + " LIMIT 1";
		Cursor cursor = TableInfo.query(sql, args.toArray());
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
