/*
 * Creates and migrates a SQLite database holding two tables, messages and notifications, at schema
 * version 3. SQLiteOpenHelper calls onCreate on first open and onUpgrade or onDowngrade when the
 * stored version differs from DB_VERSION. The projection arrays list the columns callers read from
 * each table.
 */
package com.google.android.clockwork.numbersync.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NumberSyncDatabaseHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 3;
    private static final String DATABASE_NAME = "NumberSync.db";

    public static final String[] MESSAGES_PROJECTION = {"_id", "resource_url", "action", "status"};

    public static final String[] NOTIFICATIONS_PROJECTION = {"_id", "content", "status"};

    public NumberSyncDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "resource_url String, action INT, status INT );");

        sqLiteDatabase.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "content String, status INT );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Cases fall through without break. From version 2, notifications is dropped and then
        // recreated by the case 1 step. From version 1, only the create runs and messages is left
        // as is. Any other old version changes nothing.
        switch (oldVersion) {
            case 2:
                dropTable(sqLiteDatabase, "notifications");
            case 1:
                sqLiteDatabase.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "content String, status INT );");
            default:
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A downgrade discards every row in both tables and then rebuilds the current schema
        // through onCreate.
        dropTable(sqLiteDatabase, "notifications");
        dropTable(sqLiteDatabase, "messages");

        onCreate(sqLiteDatabase);
    }

    private void dropTable(SQLiteDatabase sqLiteDatabase, String tableName) {
        // The table name is concatenated into the SQL, so only fixed names from this class are
        // passed.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
}
