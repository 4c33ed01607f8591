package com.dorlarel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * Wraps the device_list table. open() must be called before any query, insert, update or delete,
 * because m_db stays null until then.
 */
public class DBAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_IP = "ip";
	public static final String KEY_PORT = "port";
	public static final String KEY_PROTOCOL = "protocol";
	public static final String KEY_MODEL = "model";
	public static final String KEY_MEDIA = "media";
	public static final String KEY_CREATED = "created";
	
	public static final String PREFS_NAME = "MobileFocusPrefsFile";
	
	private static final String DATABASE_NAME = "device_list.db";
	private static final String DATABASE_TABLE = "device_list";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Each step in
	 * onUpgrade stays keyed to the version that introduced it.
	 */
	private static final int DATABASE_VERSION = 4;
	
	private static final String DATABASE_CREATE =
			"CREATE table device_list("
			+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_USERNAME + " TEXT,"
			+ KEY_PASSWORD + " TEXT,"
			+ KEY_IP + " TEXT,"
			+ KEY_PORT + " INTEGER,"
			+ KEY_PROTOCOL + " INTEGER,"
			+ KEY_MODEL + " INTEGER,"
			+ KEY_MEDIA + " INTEGER,"
			+ KEY_CREATED + " INTEGER"
			+ ");";
	
	/**
	 * Runs only when upgrading from a version below 3. Every row with protocol 0 gets media set to
	 * 1.
	 */
	private static final String DATABASE_UPDATE_3 = "UPDATE device_list SET media = 1 WHERE protocol = 0;";	
		
	private Context m_Ctx = null;
	private DatabaseHelper m_dbHelper = null;
	private SQLiteDatabase m_db = null;
	
	public DBAdapter(Context ctx) {
		m_Ctx = ctx;
	}
	
	/**
	 * open the database
	 */
	public DBAdapter open() throws SQLException {
		m_dbHelper = new DatabaseHelper(m_Ctx);
		// On first open this runs onCreate for a new file, or onUpgrade when the stored version is
		// older.
		m_db = m_dbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Close the database
	 */
	public void close() {
		// Does nothing when open() was never called.
		if(m_dbHelper != null) {
			m_dbHelper.close();
		}
	}
	
	/**
	 * Create a cursor of all entries in database
	 */
	public Cursor getAll() {
		// The column order here differs from the table (model comes before protocol), so read
		// columns by name, not by index.
		return m_db.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_USERNAME,
				KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_MODEL, KEY_PROTOCOL, KEY_MEDIA, KEY_CREATED }, null, null, null, null, null);
	}
	
	/**
	 * Create a cursor of all entries in database matching the protocol
	 * @param protocol - integer as type of protocol
	 */
	public Cursor getByProtocol(int protocol) {
		return m_db.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, KEY_USERNAME,
				KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_MODEL, KEY_PROTOCOL, KEY_MEDIA, KEY_CREATED }, KEY_PROTOCOL + "=" + protocol, 
				null, null, null, null);
	}

	/**
	 * Create a cursor of one entry in database matching the rowId
	 * @param rowId - long as primary key at database
	 */
	public Cursor get(long rowId) {
		// A distinct query on the primary key, so at most one row. If nothing matches, moveToFirst
		// fails and the cursor is empty, so check getCount() before reading.
		Cursor mCursor = m_db.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME, 
				KEY_USERNAME, KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_MODEL, KEY_PROTOCOL, KEY_MEDIA, KEY_CREATED }, 
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if( mCursor != null ) {
			mCursor.moveToFirst();
		}
		return mCursor;		
	}
	
	/**
	 * Create a new entry into database
	 * @param name - string as entry name at database
	 * @param username - string as data
	 * @param password - string as data
	 * @param ip - string as data
	 * @param port - integer as data
	 * @param protocol - integer as data
	 * @param model - integer as data
	 * @param media - integer as data
	 */
	public long insert(String name, String username, String password, String ip, int port, int protocol, int model, int media) {
		Date now = new Date();
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_USERNAME, username);
		args.put(KEY_PASSWORD, password);
		args.put(KEY_IP, ip);
		args.put(KEY_PORT, port);
		args.put(KEY_PROTOCOL, protocol);
		args.put(KEY_MODEL, model);
		args.put(KEY_MEDIA, media);
		// Stores milliseconds since the epoch.
		args.put(KEY_CREATED, now.getTime());
		// Returns the new row id, or -1 when the insert fails.
		return m_db.insert(DATABASE_TABLE, null, args);	
	}
	
	/**
	 * Update an entry into database
	 * @param rowId - long as position at database
	 * @param name - string as entry name at database
	 * @param username - string as data
	 * @param password - string as password
	 * @param ip - string as data
	 * @param port - integer as data
	 * @param protocol - integer as data
	 * @param model - integer as data
	 * @param media - integer as data
	 */
	public boolean update(long rowId, String name, String username, String password, String ip, int port, int protocol, int model, int media) {
		ContentValues args = new ContentValues();
		Date now = new Date();
		args.put(KEY_NAME, name);
		args.put(KEY_USERNAME, username);
		args.put(KEY_PASSWORD, password);
		args.put(KEY_IP, ip);
		args.put(KEY_PORT, port);
		args.put(KEY_PROTOCOL, protocol);
		args.put(KEY_MODEL, model);
		args.put(KEY_MEDIA, media);
		// created is overwritten on every update, so it holds the time of the last save, not of
		// the first insert.
		args.put(KEY_CREATED, now.getTime());
		// True only when a row with this rowId existed.
		return m_db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete an entry from database
	 * @param rowId - long as position at database
	 */
	public boolean delete(long rowId) {
		return m_db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
		
	}
	
	public class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public synchronized void close() {
			super.close();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// The steps are cumulative. A version 2 database runs both blocks in order; a version
			// 3 database runs only the second.
			if(oldVersion < 3) {
				db.execSQL(DATABASE_UPDATE_3);
			}	
			
			if(oldVersion < 4) {
				// remap model ids 8..12 to 17..21
				for(int i = 8, j = 17; i <= 12 ; i++, j++) {
					// Targets 17..21 lie outside 8..12, so no row is remapped twice. For example,
					// model 8 becomes 17 and model 12 becomes 21.
					db.execSQL("UPDATE device_list SET model = " + j + " WHERE model = " + i + ";");					
				}				
			}		
		}
		
	}
}
