/*
 * Stores agenda events in one SQLite table and converts between rows and AgendaEvent objects. Each
 * instance opens the database readable or writable at construction and must be closed by the
 * caller, while the cursors it returns stay open until their users close them. Times are kept as
 * epoch milliseconds in INTEGER columns, and the column queries always include "_id" for list
 * adapters. A schema version change drops the table and resets the stored last-refresh time.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.Date;

public class AgendaDataHelper
{
    private static final String EVENTS_TABLE_NAME = "events";
    
    private static final String DATABASE_NAME = "agenda.db";
    /**
     * Raising this number makes onUpgrade wipe all stored events on the next open.
     */
    private static final int DATABASE_VERSION = 3;
    
    private SQLiteDatabase db;
    private Context context;
    

    private static class OpenHelper extends SQLiteOpenHelper
    {
        private Context context;
        
        public OpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE " + EVENTS_TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "begin INTEGER, "
                    + "end INTEGER, "
                    + "location TEXT, "
                    + "extra_info TEXT, "
                    + "friendly_begin_time TEXT, "
                    + "friendly_time_range TEXT, "
                    + "created_at INTEGER, "
                    + "updated_at INTEGER, "
                    + "rrule TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // No migration is done: the old table and its rows are dropped and an empty one is
            // created.
            db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE_NAME);
            onCreate(db);

            // When the database is cleaned, the last refresh time shall also be cleaned
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            // Zero is stored along with the emptied table, so the saved refresh time does not
            // describe events that are gone.
            editor.putLong(AgendaPreferenceActivity.PREF_LAST_REFRESH_TIME, 0);
            editor.commit();
        }
    }

    
	public AgendaDataHelper(Context context, boolean writable)
	{
	    this.context = context;
	    
		OpenHelper openHelper = new OpenHelper(context);
		// writable picks getWritableDatabase; otherwise getReadableDatabase is used.
		db = writable? openHelper.getWritableDatabase() : openHelper.getReadableDatabase();
	}
	
	public void updateEvent(AgendaEvent event)
	{
	    // replace inserts the row, or overwrites the row with the same "_id", so saving an event
	    // twice leaves one row.
	    db.replace(EVENTS_TABLE_NAME, null, event2contentValues(event));
	}
	
	public int deleteEvents(long[] ids)
	{
		// An empty array returns 0 before any SQL is built, since "_id IN ()" would not be valid.
		if (ids.length == 0) { return 0; }
		
		StringBuilder idList = new StringBuilder();
		// For ids {3, 7, 9} this builds "3,7,9" and the clause "_id IN (3,7,9)"; the values are
		// longs, so no quoting is needed.
		idList.append(ids[0]);
		
		for (int i = 1; i < ids.length; ++i)
		    idList.append("," + ids[i]);
		
		return db.delete(EVENTS_TABLE_NAME, "_id IN (" + idList.toString() + ")", null);
	}
	
	public int cleanEvents()
	{
		return db.delete(EVENTS_TABLE_NAME, null, null);
	}

	/**
	 * 查询在begin, end内的所有事件
	 */
	public Cursor selectEventInRange(String[] columns, Date begin, Date end)
	{
        // "_id" goes first because CursorAdapter needs that column; the caller's columns follow in
        // their order.
        String[] columnsWithId = new String[columns.length + 1];
        columnsWithId[0] = "_id";
        
        for (int i = 0; i < columns.length; ++i)
            columnsWithId[i + 1] = columns[i];
        
		// The clause keeps events that overlap the range: one from 23:00 to 01:00 matches both
		// days, while one ending exactly at begin does not.
		return db.query(EVENTS_TABLE_NAME,
		        columnsWithId,
		        "end > ? AND begin < ?",
		        new String[] {Long.toString(begin.getTime()), Long.toString(end.getTime())},
		        null, null,
		        "begin, end");
	}
	

	public Cursor selectAllEvents(String[] columns)
	{
        String[] columnsWithId = new String[columns.length + 1];
        columnsWithId[0] = "_id";
        
        for (int i = 0; i < columns.length; ++i)
            columnsWithId[i + 1] = columns[i];
        
		return db.query(EVENTS_TABLE_NAME,
		        columnsWithId,
		        null, null, null, null,
		        "begin, end");
	}
	
	/**
	 * 获得某一event的详细信息
	 */
    public AgendaEvent getEvent(long id)
    {
        // A null column list returns every column, which cursor2event needs.
        Cursor cursor = db.query(EVENTS_TABLE_NAME, null, "_id = ?",
                new String[] {Long.toString(id)}, null, null, null);
        
        // An unknown id yields null, and the cursor is closed on both paths.
        if (!cursor.moveToFirst()) { cursor.close(); return null; }
        
        AgendaEvent event = cursor2event(cursor);
        cursor.close();
        return event;
    }
    
	public void close()
	{
		db.close();
	}
    
    
	/**
	 * Reads the current row, so the cursor must be positioned on a row and hold all the columns
	 * named here.
	 */
	private AgendaEvent cursor2event(Cursor cursor)
	{
	    AgendaEvent event = new AgendaEvent();
	    
	    event.setId(cursor.getLong(cursor.getColumnIndex("_id")));
	    event.setName(cursor.getString(cursor.getColumnIndex("name")));
	    event.setBegin(new Date(cursor.getLong(cursor.getColumnIndex("begin"))));
        event.setEnd(new Date(cursor.getLong(cursor.getColumnIndex("end"))));
        event.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        event.setExtraInfo(cursor.getString(cursor.getColumnIndex("extra_info")));
        event.setFriendlyTimeRange(cursor.getString(cursor.getColumnIndex("friendly_time_range")));
        event.setFriendlyBeginTime(cursor.getString(cursor.getColumnIndex("friendly_begin_time")));
        event.setCreatedAt(new Date(cursor.getLong(cursor.getColumnIndex("created_at"))));
        event.setUpdatedAt(new Date(cursor.getLong(cursor.getColumnIndex("updated_at"))));
        event.setRrule(cursor.getString(cursor.getColumnIndex("rrule")));
        
        return event;
	}
	
	/**
	 * begin, end, created-at and updated-at must be non-null, since each is read through getTime.
	 */
	private ContentValues event2contentValues(AgendaEvent event)
	{
	    ContentValues result = new ContentValues();
	    
	    result.put("_id", event.getId());
	    result.put("name", event.getName());
        result.put("begin", event.getBegin().getTime());
        result.put("end", event.getEnd().getTime());
        result.put("location", event.getLocation());
        result.put("extra_info", event.getExtraInfo());
        result.put("friendly_begin_time", event.getFriendlyBeginTime());
        result.put("friendly_time_range", event.getFriendlyTimeRange());
        result.put("created_at", event.getCreatedAt().getTime());
        result.put("updated_at", event.getUpdatedAt().getTime());
        result.put("rrule", event.getRrule());
        
	    return result;
	}
	
}
