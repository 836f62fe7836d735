package com.vellator.sdks.sets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Utilities for basic DataBase work of Sets: the pending events (table 0) and the objects
 * (table 1).
 */
public class UtilDataBase {

	// =================================================================================================
	// Basic database data
	private static final String DB_NAME = "setsdatabase.db";
	private static final int DB_VERSION = 1;

	// =================================================================================================
	// Tables definition
	public static final int TABLE_ID_EVENTS = 0;
	public static final int TABLE_ID_OBJECTS = 1;
	private static final String[] TABLE_NAMES = {
		"eventsTable",
		"objectsTable"
	};

	// =================================================================================================
	// Tables creation commands
	private static final String CMD_CREATE_EVENTS_TABLE =
			"CREATE TABLE " + TABLE_NAMES[TABLE_ID_EVENTS] + " (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"object_id INTEGER, " +
					"name TEXT, " +
					"type TEXT, " +
					"text TEXT, " +
					"timestamp INTEGER);";
	// The columns are the keys of ObjStore.toContentValues.
	private static final String CMD_CREATE_OBJECTS_TABLE =
			"CREATE TABLE " + TABLE_NAMES[TABLE_ID_OBJECTS] + " (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"name TEXT, " +
					"app_id INTEGER, " +
					"id INTEGER, " +
					"description TEXT, " +
					"text INTEGER, " +
					"navi INTEGER, " +
					"impr INTEGER, " +
					"clck INTEGER, " +
					"mdia INTEGER, " +
					"ecom INTEGER, " +
					"text_supported INTEGER, " +
					"navi_supported INTEGER, " +
					"impr_supported INTEGER, " +
					"clck_supported INTEGER, " +
					"media_supported INTEGER, " +
					"ecom_supported INTEGER, " +
					"more_info TEXT);";

	// =================================================================================================
	// Tables removal commands
	private static final String CMD_DROP_EVENTS_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAMES[TABLE_ID_EVENTS];
	private static final String CMD_DROP_OBJECTS_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAMES[TABLE_ID_OBJECTS];

	private DataBaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	private static Context baseContext = null;

	private static UtilDataBase dbHandler = null;

	protected UtilDataBase() {

		dbHelper = new DataBaseHelper();
	}

	/**
	 * Setup method.
	 * @param context1	the android context about the application.
	 */
	public static void setup(Context context1){

		baseContext = context1;

		dbHandler = new UtilDataBase();
		dbHandler.open();
	}

	public static UtilDataBase getInstance() {

		if (dbHandler == null) {

			dbHandler = new UtilDataBase();
		}

		return dbHandler;
	}

	/**
	 * Inner database helper class.
	 */
	public static class DataBaseHelper extends SQLiteOpenHelper {

		public DataBaseHelper() {

			super(baseContext, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			create(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			delete(db);
			create(db);
		}

		public void create(SQLiteDatabase db) {

			db.execSQL(CMD_CREATE_EVENTS_TABLE);
			db.execSQL(CMD_CREATE_OBJECTS_TABLE);
		}

		public void delete(SQLiteDatabase db) {

			db.execSQL(CMD_DROP_EVENTS_TABLE);
			db.execSQL(CMD_DROP_OBJECTS_TABLE);
		}
	}

	public UtilDataBase open() {

		try {

			if (dbHelper == null) {

				dbHelper = new DataBaseHelper();
			}

			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {

			e.printStackTrace();
		}

		return this;
	}

	public void close() {

		try {
			if (dbHelper != null) {

				dbHelper.close();
				dbHelper = null;
			}
		} catch (SQLException e) {

			e.printStackTrace();
		}
	}

	/**
	 * @return the _id of the new row, or -1 (0 on an exception) when it was not inserted.
	 */
	public long insert(int tableId, ContentValues values){

		long nuevaPista = 0;
		try {
			nuevaPista = database.insert(TABLE_NAMES[tableId], null, values);
			Log.d("SETS_INSERT", "" + nuevaPista);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return nuevaPista;
	}

	/**
	 * Updates the rows whose "id" column (the object id) matches the one in values; ObjStore's
	 * ContentValues carry no _id.
	 */
	public int update(int tableId, ContentValues values) {

		String id = values.getAsString("id");

		int datosEditados = database.update(TABLE_NAMES[tableId], values, "id=?", new String[] { id });

		return datosEditados;
	}

	public int delete(int tableId, String[] ids){

		int datosBorrados = 0;

		for (String row_Id : ids) {

			datosBorrados += database.delete(TABLE_NAMES[tableId], "_id=?", new String[] { row_Id });
		}

		return datosBorrados;
	}

	/**
	 * All the rows of the table, in _id order.
	 */
	public Cursor getCursor(int tableId, String[] columns){

		return database.query(TABLE_NAMES[tableId], columns, null, null, null, null, "_id");
	}

	/**
	 * The row at the given _id (the database position ObjectList queues in NEW_OBJS).
	 */
	public Cursor getObjStore(int tableId, long rowId) {

		Cursor cursor;

		cursor = database.query(
				TABLE_NAMES[tableId],
				null,
				"_id=?",
				new String[] { String.valueOf(rowId) }, null, null, null, null);

		return cursor;
	}
}
