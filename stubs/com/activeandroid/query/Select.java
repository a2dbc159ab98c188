// Stand-in for ActiveAndroid (com.activeandroid, not served by Maven Central): only the members
// this project calls, written from its callers.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a query: new Select().from(Type.class).where(...).execute(). Selects whole rows. */
public final class Select {
	public From from(Class<? extends Model> type) {
		return new From(type);
	}
}
