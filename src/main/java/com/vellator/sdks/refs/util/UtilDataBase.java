/*
 * Keeps one SQLite database with two tables, an elements table and a FIFO of url and params rows,
 * and gives access to them by table id. setup stores the context in a static field and then builds
 * and opens the shared instance. The inner helper reads that static context when it is
 * constructed, so setup has to run before any instance is created. Callers pass TABLE_ID_ELEMENTS
 * or TABLE_ID_REFS_FIFO, which index TABLE_NAMES. The query methods return open Cursors that the
 * caller must close; getList closes its own.
 */
package com.vellator.sdks.refs.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vellator.sdks.refs.interfaces.IElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for basic DataBase work.
 */
public class UtilDataBase implements IElement {

	// =================================================================================================
	// Basic database data
	private static final String DB_NAME = "refsdatabase.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops both tables and
	 * recreates them, so every stored row is lost.
	 */
	private static final int DB_VERSION = 1;

	// =================================================================================================
	// Tables definition
	public static final int TABLE_ID_ELEMENTS = 0;
	/**
	 * The table ids are positions in TABLE_NAMES, so each constant must match the order of that
	 * array.
	 */
	public static final int TABLE_ID_REFS_FIFO = 1;
	private static final String[] TABLE_NAMES = {
		"elementsTable",
	    "refsfifo"
	};

	// =================================================================================================
	// Tables creation commands
	private static final String CMD_CREATE_ELEMENT_TABLE =
			"CREATE TABLE " + TABLE_NAMES[TABLE_ID_ELEMENTS] + " (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"id INTEGER, " +
					"name TEXT, " +
					"type TEXT, " +
					"status TEXT, " +
					"start INTEGER, " +
					"end INTEGER, " +
					"urgent INTEGER, " +
					"session INTEGER, " +
					"lat REAL, " +
					"lon REAL, " +
					"radio INTEGER, " +
					"notified INTEGER DEFAULT 0, " +
					"params TEXT);";
	/**
	 * Each FIFO row stores a url and its params.
	 */
	private static final String CMD_CREATE_REFS_FIFO_TABLE =
			"CREATE TABLE " + TABLE_NAMES[TABLE_ID_REFS_FIFO] + " (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"url TEXT, " +
					"params MEDIUMTEXT);";

	// =================================================================================================
	// Tables removal commands
	private static final String CMD_DROP_ELEMENT_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAMES[TABLE_ID_ELEMENTS];
	private static final String CMD_DROP_REFS_FIFO_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAMES[TABLE_ID_REFS_FIFO];

	/**
	 * Set to null by close; open builds a new helper when it finds null here.
	 */
	private DataBaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	/**
	 * Static because the DataBaseHelper constructor reads it when the helper is built.
	 */
	private static Context baseContext = null;

	private static UtilDataBase dbHandler = null;

	/**
	 * Builds the helper with the current baseContext but opens nothing; database stays null until
	 * open() is called.
	 */
	protected UtilDataBase() {

		dbHelper = new DataBaseHelper();
	}

	/**
	 * Setup method.
	 * @param context1	the android context about the application.
	 */
	public static void setup(Context context1){

		// Must be assigned before new UtilDataBase(), because the helper constructor passes it to
		// SQLiteOpenHelper.
		baseContext = context1;

		dbHandler = new UtilDataBase();
		dbHandler.open();
	}

	/**
	 * When no instance exists, this creates one without calling open, so its database stays null
	 * until open() runs.
	 */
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

			// The tables are dropped before they are created, because CREATE TABLE has no IF NOT
			// EXISTS and would fail on a table that already exists.
			delete(db);
			create(db);
		}

		public void create(SQLiteDatabase db) {

			db.execSQL(CMD_CREATE_ELEMENT_TABLE);
			db.execSQL(CMD_CREATE_REFS_FIFO_TABLE);
		}

		public void delete(SQLiteDatabase db) {

			db.execSQL(CMD_DROP_ELEMENT_TABLE);
			db.execSQL(CMD_DROP_REFS_FIFO_TABLE);
		}
	}

	/**
	 * On first use, getWritableDatabase runs onCreate to build both tables. If it throws
	 * SQLException, database keeps its earlier value. Returns this so calls can be chained.
	 */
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

	/**
	 * Closes the helper's database. Call open() again before any further query.
	 */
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

	public long getSize(int tableId){

		long size = 0;

		try {

			// Counts the rows of the table; any exception, such as a bad table id, gives 0.
			size = DatabaseUtils.queryNumEntries(database, TABLE_NAMES[tableId]);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return size;
	}

	public long insert(int tableId, ContentValues values){

		// SQLiteDatabase.insert returns -1 when the insert fails; 0 is returned only when an
		// exception is caught.
		long rowId = 0;
		try {
			rowId = database.insert(TABLE_NAMES[tableId], null, values);
			Log.d("INSERT", "" + rowId);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return rowId;
	}

	public int update(int tableId, ContentValues values) {

		// values must contain "_id". Without it the clause becomes "_id=null", which matches no
		// row, so 0 is returned.
		Integer id = values.getAsInteger("_id");

		int datosEditados = database.update(TABLE_NAMES[tableId], values, "_id=" + id, null);

		return datosEditados;
	}

	public boolean delete(int tableId, long id){

		// True when at least one row was removed.
		return (database.delete(TABLE_NAMES[tableId], "_id=" + id, null) > 0);
	}

	public int delete(int tableId, String[] ids){

		int datosBorrados = 0;

		// Deletes each id in its own statement with a bound argument and adds up the counts; an
		// empty array returns 0.
		for (String row_Id : ids) {

			datosBorrados += database.delete(TABLE_NAMES[tableId], "_id=?", new String[] { row_Id });
		}

		return datosBorrados;
	}

	public Cursor getCursor(int tableId, String[] columns){

		return database.query(TABLE_NAMES[tableId], columns, null, null, null, null, null);
	}

	public List<ContentValues> getList(int tableId, String[] columns){

		List<ContentValues> list = new ArrayList<ContentValues>();
		Cursor cursor = getCursor(tableId, columns);

		// An empty result leaves the list empty.
		if (cursor.moveToFirst()) {

			do {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cv);
				list.add(cv);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {

			cursor.close();
		}

		return list;
	}
	
	public Cursor getElemById(int tableId, int id) {

		return database.query(
				TABLE_NAMES[tableId],
				null,
				"_id=" + String.valueOf(id),
				null, null, null, null, null);
	}
	
	public Cursor getElemByType(int tableId, String type) {

		return database.query(
				TABLE_NAMES[tableId],
				null,
				"type=?",
				new String[] { type }, null, null, null, null);
	}

	/**
	 * For nid 42 the pattern is %"wndw_nid":42%, which matches only when the number follows the
	 * colon with no space.
	 */
	public Cursor getElemByWindowNotyId(int tableId, long nid) {

		// Window elements whose JSON params contain the given notification id
		String where = "type='wndw' AND params LIKE '%\"wndw_nid\":" + nid + "%'";

		return database.query(
				TABLE_NAMES[tableId],
				null,
				where,
				null, null, null, null, null);
	}

	/**
	 * Filters on the server-side "id" column, not on the autoincrement "_id".
	 */
	public Cursor getElemByElemId(int tableId, long elemId) {

		return database.query(
				TABLE_NAMES[tableId],
				null,
				"id=" + elemId,
				null, null, null, null, null);
	}
}
