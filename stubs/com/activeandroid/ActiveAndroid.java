// Stand-in for ActiveAndroid (com.activeandroid, not served by Maven Central): only the members
// this project calls, written from its callers. It stores rows for real in an
// android.database.sqlite database; it does not depend on SQLCipher.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database and runs transactions on it. Tables are created from the @Table/@Column
 * annotations of each Model class on its first use.
 */
public final class ActiveAndroid {
	static final String DATABASE_NAME = "members_sdk.db";

	/**
	 * The key the app derives for its encrypted database (ScreenDatabase.getDbKey keeps it here).
	 * Plain android.database.sqlite has no encryption, so the stand-in keeps the key but opens the
	 * file without it.
	 */
	public static String databaseKey;

	private static SQLiteDatabase database;

	private ActiveAndroid() {
	}

	/** Opens (or creates) the database file. A second call keeps the open database. */
	public static synchronized void initialize(Context context) {
		if (database != null && database.isOpen()) {
			return;
		}
		database = context.getApplicationContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		TableInfo.reset();
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}

	static synchronized SQLiteDatabase getDatabase() {
		if (database == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
		}
		return database;
	}
}
