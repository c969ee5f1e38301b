/*
 * Keeps the SMS library's SQLite database as one shared SQLiteOpenHelper holding two tables,
 * Devices and Commands. Both schemas are built from parallel arrays of column names and types, and
 * the name arrays also fix the column order of the rows that reads return. Callers open the
 * database, pass it to each method and close it afterwards. Filtered reads go through
 * selectWhereEqual, and extractAllDataFromCursor turns the resulting cursor into Object rows.
 * Duplicate phone numbers and lookups that match no row raise the library's Smsc exceptions.
 */
package org.quabeza.lib.smscommunicate;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.quabeza.lib.smscommunicate.Exception.SmscCommandNotFoundException;
import org.quabeza.lib.smscommunicate.Exception.SmscDeviceExistsException;
import org.quabeza.lib.smscommunicate.Exception.SmscDeviceNotFoundException;

public class Recorder extends SQLiteOpenHelper {
	private static final String LOG_TAG = "Recorder";
	public static final int DATABASE_VERSION = 1;
	/**
	 * Width of the phone number column, written into its VARCHAR type below.
	 */
	public static final int PHONENUMBER_LENGTH = 16;
	
	private static Recorder recorder = null;
	
	public static final String DEVICES_TABLE_TITLE = "Devices";
	public static final String DEVICES_TABLE_COLUMN_ID = "id";
	public static final String DEVICES_TABLE_COLUMN_NAME = "name";
	public static final String DEVICES_TABLE_COLUMN_PHONENUMBER = "phonenumber";
	/**
	 * Index i here pairs with index i of the types array; rows read back hold id at 0, name at 1
	 * and phonenumber at 2.
	 */
	public static final String[] DEVICES_TABLE_COLUMNS = {DEVICES_TABLE_COLUMN_ID, 
		DEVICES_TABLE_COLUMN_NAME, DEVICES_TABLE_COLUMN_PHONENUMBER};
	/**
	 * The phone number column has no UNIQUE constraint, so createDevice checks for duplicates
	 * before inserting.
	 */
	public static final String[] DEVICES_TABLE_COLUMNS_TYPE = {
		"INTEGER PRIMARY KEY ASC ON CONFLICT FAIL AUTOINCREMENT", "VARCHAR(32)", "VARCHAR(" + PHONENUMBER_LENGTH + ")"}; 

	public static final String COMMANDS_TABLE_TITLE = "Commands";
	public static final String COMMANDS_TABLE_COLUMN_ID = "id";
	public static final String COMMANDS_TABLE_COLUMN_TIMESTAMP = "timestamp";
	public static final String COMMANDS_TABLE_COLUMN_ROLE = "role"; //TRUE if transmitting, FALSE if receiving
	public static final String COMMANDS_TABLE_COLUMN_COUNT = "count";
	public static final String COMMANDS_TABLE_COLUMN_DEVICEID = "device_id";
	public static final String COMMANDS_TABLE_COLUMN_COMMAND = "command";
	public static final String COMMANDS_TABLE_COLUMN_CONTENT = "content";
	/**
	 * Same pairing as the device arrays; rows read back follow this order, from id at 0 to content
	 * at 6.
	 */
	public static final String[] COMMANDS_TABLE_COLUMNS = {COMMANDS_TABLE_COLUMN_ID,
		COMMANDS_TABLE_COLUMN_TIMESTAMP, COMMANDS_TABLE_COLUMN_ROLE, COMMANDS_TABLE_COLUMN_COUNT, 
		COMMANDS_TABLE_COLUMN_DEVICEID, COMMANDS_TABLE_COLUMN_COMMAND, COMMANDS_TABLE_COLUMN_CONTENT};
	/**
	 * saveCommand never supplies id or timestamp, so SQLite fills them from AUTOINCREMENT and
	 * CURRENT_TIMESTAMP.
	 */
	public static final String[] COMMANDS_TABLE_COLUMNS_TYPE = {
		"INTEGER PRIMARY KEY ASC ON CONFLICT FAIL AUTOINCREMENT", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP",
		"BOOLEAN", "INTEGER", "INTEGER", "VARCHAR(16)", "VARCHAR(512)"};
	
	/**
	 * The database name only matters on the first successful call; later calls return the existing
	 * helper whatever name they pass.
	 */
	public static synchronized Recorder init(Context context, String db_name) {
		Log.d(LOG_TAG, "Initialize Recorder.");
		if (recorder == null)
			if (context != null)
				recorder = new Recorder(context, db_name);
		Log.d(LOG_TAG, "Recorder initialized.");
		return recorder;
	}
	
	public static Recorder getSharedRecorder() {
		return recorder;
	}
	
	public Recorder(Context context, String db_name) {
		// Passing a null factory gives default cursors; because the version is 1, onCreate runs
		// only when the database file does not yet exist.
		super(context, db_name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs inside the helper's first open, so both tables exist before any CRUD method touches
		// them.
		createDevicesAndCommandsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Devices Table CRUD
	 */
	public Object[][] getAllDevices(SQLiteDatabase db) {
		// Returns every device row, or a zero-length array when the table is empty.
		Log.d(LOG_TAG, "db Path: " + db.getPath());
		Cursor cursor = selectWhereEqual(db, DEVICES_TABLE_TITLE, DEVICES_TABLE_COLUMNS, 
				DEVICES_TABLE_COLUMNS_TYPE, null, null);
		Object[][] o = extractAllDataFromCursor(cursor);
		cursor.close();
		return o;
	}
	
	public Object[] getDeviceById(SQLiteDatabase db, int device_id) {
		Log.d(LOG_TAG, "db Path: " + db.getPath());
		Cursor cursor = selectWhereEqual(db, DEVICES_TABLE_TITLE, DEVICES_TABLE_COLUMNS, 
				DEVICES_TABLE_COLUMNS_TYPE, new String[]{DEVICES_TABLE_COLUMN_ID}, 
				new String[]{Integer.toString(device_id)});
		// With no matching id the result is empty and indexing [0] throws
		// ArrayIndexOutOfBoundsException.
		Object[] o = extractAllDataFromCursor(cursor)[0];
		cursor.close();
		return o;
	}
	
	public void createDevice(SQLiteDatabase db, String name, String phonenumber) {
		// default device name is "New device" + current time in milliseconds
		if (name.equals(""))
			name = "New device" + new Date().getTime();
		
		// check whether exist the same phonenumber
		Cursor c = db.rawQuery("SELECT \"name\" FROM \"Devices\" WHERE \"phonenumber\"=?;", 
				new String[]{phonenumber});
		// Any existing row with this phone number makes the count non-zero, and the new device is
		// refused.
		int count = c.getCount();
		c.close();
		if (count != 0)
			throw new SmscDeviceExistsException("Phonenumber is not unique.");
		
		ContentValues entry = new ContentValues();
		entry.put(DEVICES_TABLE_COLUMN_NAME, name);
		entry.put(DEVICES_TABLE_COLUMN_PHONENUMBER, phonenumber);
		
		try {
			db.insertOrThrow(DEVICES_TABLE_TITLE, null, entry);
		} catch (SQLiteException e) {
			// Insert failures are rethrown as the same exception type, with the SQLite error kept
			// as the cause.
			throw new SmscDeviceExistsException("Error while creating device", e);
		}
	}
	
	/**
	 * Looks the number up; if it is absent, it inserts a device named "New Device" plus the
	 * current time in milliseconds, then calls itself once more to read the id SQLite assigned.
	 */
	public int getDeviceIdByPhonenumberOrCreate(SQLiteDatabase db, String phonenumber) {
		Log.d(LOG_TAG, "Into getDeviceIdByPhonenumberOrCreate");
		Cursor c = db.rawQuery("SELECT \"id\" FROM \"Devices\" WHERE \"phonenumber\"=?", 
				new String[]{phonenumber});
		if (c.getCount() == 0) {
			c.close();
			String cmd = "INSERT INTO \"Devices\" (\"name\",\"phonenumber\") VALUES (?, ?);";
			db.execSQL(cmd, new Object[]{"New Device" + new Date().getTime(), phonenumber});
			return getDeviceIdByPhonenumberOrCreate(db, phonenumber);
		} else {
			// When the number occurs more than once, the id of the first row returned is used.
			c.moveToFirst();
			int device_id = c.getInt(0);
			c.close();
			return device_id;
		}
	}
	
	/**
	 * Synchronized on the shared helper; an unknown id throws SmscDeviceNotFoundException before
	 * any update, and the new name is bound as a parameter.
	 */
	public synchronized void changeDeviceNameById(SQLiteDatabase db, int device_id, String new_name) {
		Log.d(LOG_TAG, "Test if there is one..., device_id = " + device_id);
		Log.d(LOG_TAG, "SELECT \"name\" FROM \"Devices\" WHERE \"id\"=" + device_id);
		Cursor c = db.rawQuery("SELECT \"name\" FROM \"Devices\" WHERE \"id\"=" + device_id, null);
		int count = c.getCount();
		c.close();
		if (count == 0) {
			throw new SmscDeviceNotFoundException();
		}
		
		Log.d(LOG_TAG, "Update info..." + "UPDATE \"Devices\" SET \"" + DEVICES_TABLE_COLUMN_NAME + "\"='"
				+ new_name + "' WHERE " + "\"" + DEVICES_TABLE_COLUMN_ID
				+ "\"=" + device_id + ";");
		db.execSQL("UPDATE \"Devices\" SET \"" + DEVICES_TABLE_COLUMN_NAME + "\"=? WHERE " + "\"" + DEVICES_TABLE_COLUMN_ID
				+ "\"=" + device_id + ";", new Object[]{new_name});
		
		Log.d(LOG_TAG, "Update done");
	}
	
	public void deleteDeviceById(SQLiteDatabase db, int device_id) {
		// Command rows that refer to this device stay in place; deleteCommandsByDeviceId removes
		// them separately.
		db.execSQL("DELETE FROM \"Devices\" WHERE \"id\"=" + device_id + ";");
	}
	
	public void deleteDeviceByPhonenumber(SQLiteDatabase db, String phonenumber) {
		db.execSQL("DELETE FROM \"Devices\" WHERE \"phonenumber\"=?;", new Object[]{phonenumber});
	}
	
	/**
	 * Empties both tables but keeps their schemas.
	 */
	public void deleteDevicesAndCommandsTable(SQLiteDatabase db) {
		db.execSQL("DELETE FROM \"Devices\"");
		db.execSQL("DELETE FROM \"Commands\"");
	}
	
	/**
	 * Builds, for example, "\"id\" INTEGER PRIMARY KEY ...,\"name\" VARCHAR(32),\"phonenumber\"
	 * VARCHAR(16)" from the paired arrays; IF NOT EXISTS leaves existing tables alone on repeated
	 * calls.
	 */
	public void createDevicesAndCommandsTable(SQLiteDatabase db) {
		String q = "";
		for (int i = 0; i < DEVICES_TABLE_COLUMNS.length; i++) {
			if (i > 0) 
				q += ",";
			q += String.format("\"%s\" %s", DEVICES_TABLE_COLUMNS[i], DEVICES_TABLE_COLUMNS_TYPE[i]);
		}
		db.execSQL(String.format("CREATE TABLE IF NOT EXISTS \"%s\" (%s)", DEVICES_TABLE_TITLE, q));

		q = "";
		for (int i = 0; i < COMMANDS_TABLE_COLUMNS.length; i++) {
			if (i > 0)
				q += ",";
			q += String.format("\"%s\" %s", COMMANDS_TABLE_COLUMNS[i], COMMANDS_TABLE_COLUMNS_TYPE[i]);
		}
		db.execSQL(String.format("CREATE TABLE IF NOT EXISTS \"%s\" (%s)", COMMANDS_TABLE_TITLE, q));
	}


	/**
	 * Commands Table CRUD
	 */
	public Object[][] getAllCommands(SQLiteDatabase db) {
		Cursor cursor = selectWhereEqual(db, COMMANDS_TABLE_TITLE, COMMANDS_TABLE_COLUMNS,
				COMMANDS_TABLE_COLUMNS_TYPE, null, null);
		Object[][] o = extractAllDataFromCursor(cursor);
		cursor.close();
		return o;
	}
	
	public Object[][] getCommandsByDeviceId(SQLiteDatabase db, int device_id) {
		Cursor cursor = selectWhereEqual(db, COMMANDS_TABLE_TITLE, COMMANDS_TABLE_COLUMNS, 
				COMMANDS_TABLE_COLUMNS_TYPE, new String[]{COMMANDS_TABLE_COLUMN_DEVICEID}, 
				new Object[]{device_id});
		Object[][] o = extractAllDataFromCursor(cursor);
		cursor.close();
		return o;
	}
	
	public Object[] getCommandByCommandId(SQLiteDatabase db, int command_id) {
		Cursor cursor = selectWhereEqual(db, COMMANDS_TABLE_TITLE, COMMANDS_TABLE_COLUMNS,
				COMMANDS_TABLE_COLUMNS_TYPE, new String[]{COMMANDS_TABLE_COLUMN_ID}, 
				new Object[]{command_id});
		// Unlike getDeviceById, an empty result is reported as SmscCommandNotFoundException
		// instead of failing on the array index.
		if (cursor.getCount() == 0) {
			cursor.close();
			throw new SmscCommandNotFoundException();
		}
		Object[] o = extractAllDataFromCursor(cursor)[0];
		cursor.close();
		return o;
	}
	
	/**
	 * A role of true marks a transmitted command and false a received one, stored as 1 or 0. A
	 * "sys" object without "cnt" or "cmd" throws JSONException, which is caught, so no row is
	 * written.
	 */
	public void saveCommand(SQLiteDatabase db, boolean role, int device_id, JSONObject sys_json, JSONObject usr_json) {
		Log.d(LOG_TAG, "Into saveCommand");
		ContentValues datas = new ContentValues();
		try {
			datas.put(COMMANDS_TABLE_COLUMN_COUNT, sys_json.getInt("cnt"));
			datas.put(COMMANDS_TABLE_COLUMN_DEVICEID, device_id);
			datas.put(COMMANDS_TABLE_COLUMN_ROLE, role? 1 : 0);
			datas.put(COMMANDS_TABLE_COLUMN_COMMAND, sys_json.getString("cmd"));
			// The whole "usr" payload is stored as JSON text in the content column.
			datas.put(COMMANDS_TABLE_COLUMN_CONTENT, usr_json.toString());
			
			// insert reports SQLite errors by returning -1 rather than throwing, and that value is
			// not checked here.
			db.insert(COMMANDS_TABLE_TITLE, null, datas);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "Leaving saveCommand");
	}
	
	public void deleteCommandById(SQLiteDatabase db, int command_id) {
		db.execSQL("DELETE FROM \"Commands\" WHERE \"id\"=" + command_id + ";");
	}
	
	public void deleteCommandsByDeviceId(SQLiteDatabase db, int device_id) {
		db.execSQL("DELETE FROM \"Commands\" WHERE \"device_id\"=" + device_id + ";");
	}

	/**
	 * Helper for CRUD on sqlite db
	 * A current implementation would be like
	 * select 'column1',... from 'table' where('column1b'=value1b AND...,..., 'columnNb'=valueNb)
	 */
	private Cursor selectWhereEqual(SQLiteDatabase db, String table_name, String[] column_names, 
			String[] column_names_format, String[] where_column_names, Object[] where_column_values) {
		Log.d(LOG_TAG, "into selectWhereEqual");
		StringBuilder cmd = new StringBuilder("SELECT ");
		for (int i = 0, length = column_names.length; i < length; i++) {
			if (i > 0)
				cmd.append(",");
			// The timestamp column is wrapped in strftime('%s', ...) and aliased back to its own
			// name, so it comes back as Unix seconds in text form.
			if (column_names[i].equals("timestamp")) {
				cmd.append("strftime('%s',\"").append(column_names[i]).append("\") AS \"")
					.append(column_names[i]).append("\"");
			} else {
				cmd.append("\"").append(column_names[i]).append("\"");
			}
		}
		cmd.append(" FROM ").append("\"").append(table_name).append("\"");
		// A null or empty list of condition columns selects every row of the table.
		if (where_column_names != null && where_column_names.length > 0) {
			cmd.append(" WHERE ");
			for (int i = 0, length = where_column_names.length; i < length; i++) {
				if (i > 0)
					cmd.append(" AND ");
				cmd.append("\"").append(where_column_names[i]).append("\"=");
				// A String value is wrapped in single quotes; any other value is written through
				// toString.
				if (where_column_values[i] instanceof String)
					cmd.append("'").append(where_column_values[i]).append("'");
				else
					cmd.append(where_column_values[i].toString());
			}
		}
		cmd.append(";");
		String str_cmd = cmd.toString();
		Log.d(LOG_TAG, str_cmd);
		return db.rawQuery(str_cmd, null);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Object[][] extractAllDataFromCursor(Cursor cursor) {
		int length = cursor.getCount();
		int columns = cursor.getColumnCount();
		// An empty result gives a zero-length outer array, so callers that index [0] must check
		// the count first.
		if (length == 0) return new Object[0][columns];
		
		Object[][] o = new Object[length][columns];
		
		// column types are taken from the first row
		int[] types = new int[columns];
		cursor.moveToFirst();
		for (int j = 0; j < columns; j++) {
			// Because types come only from the first row, a column that is NULL there reads as
			// null in every row, and later rows are read with the first row's getter.
			types[j] = cursor.getType(j);
		}
		cursor.moveToFirst();
		for (int i = 0; i < length; i++) {
			for (int j = 0; j < columns; j++) {
				switch (types[j]) {
				case Cursor.FIELD_TYPE_BLOB:
					o[i][j] = cursor.getBlob(j); break;
				case Cursor.FIELD_TYPE_FLOAT:
					o[i][j] = cursor.getFloat(j); break;
				case Cursor.FIELD_TYPE_INTEGER:
					// Integer columns are read with getInt, so values outside the int range do not
					// survive.
					o[i][j] = cursor.getInt(j); break;
				case Cursor.FIELD_TYPE_NULL:
					o[i][j] = null; break;
				case Cursor.FIELD_TYPE_STRING:
					o[i][j] = cursor.getString(j); break;
				}
			}
			// Moves to the next row after all columns of the current row are copied.
			cursor.moveToNext();
		}
		return o;
	}
}
