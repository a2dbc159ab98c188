// Stand-in for ActiveAndroid (com.activeandroid, not served by Maven Central): only the members
// this project calls, written from its callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the table named by the subclass's @Table annotation. Its @Column fields are the stored
 * columns; a subclass needs a no-argument constructor so that rows can be loaded back.
 */
public abstract class Model {
	private Long id;

	/** The row id, or null while the object has not been saved (or after resetId). */
	public final Long getId() {
		return id;
	}

	final void setId(Long id) {
		this.id = id;
	}

	/** Clears the row id, so the next save() inserts a new row instead of updating this one. */
	public final void resetId() {
		id = null;
	}

	/** Inserts the row, or updates it when the object already has a row id. */
	public final void save() {
		TableInfo info = TableInfo.of(getClass());
		SQLiteDatabase database = ActiveAndroid.getDatabase();
		ContentValues values = info.toValues(this);
		if (id != null) {
			int updated = database.update('"' + info.name + '"', values, TableInfo.ID + " = ?", new String[]{id.toString()});
			if (updated > 0) {
				TableInfo.forget(info.name, this);
				return;
			}
			values.put(TableInfo.ID, id);
		}
		id = database.insertOrThrow('"' + info.name + '"', null, values);
		TableInfo.forget(info.name, this);
	}

	/** Deletes the row. The object keeps its id. */
	public final void delete() {
		if (id == null) {
			return;
		}
		TableInfo info = TableInfo.of(getClass());
		ActiveAndroid.getDatabase().delete('"' + info.name + '"', TableInfo.ID + " = ?", new String[]{id.toString()});
		TableInfo.forgetRow(info.name, id);
	}

	/** The rows of type whose column foreignKey refers to this row. */
	protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
		if (id == null) {
			return new ArrayList<>();
		}
		return new Select().from(type).where('"' + foreignKey + "\" = ?", id).execute();
	}
}
