/*
 * SQLite helper at schema version 1. The two tables are created by onCreate the first time a
 * readable or writable database is opened while the file does not yet exist.
 */
package de.dravirix.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's database: the user's stored login and the tickets kept for offline use.
 */
@Singleton
public class AppDatabase extends SQLiteOpenHelper {

    @Inject
    public AppDatabase(Context context) {
        super(context, "dravirix.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // email is the primary key, so there is one row per account.
        db.execSQL("CREATE TABLE user (email TEXT PRIMARY KEY, password TEXT)");
        db.execSQL("CREATE TABLE offline_ticket (id INTEGER PRIMARY KEY, email TEXT, ticket TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
