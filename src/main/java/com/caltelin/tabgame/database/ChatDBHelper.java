/*
 * Stores chat messages and operator calls in one SQLite table named tabgame_operator_calls, inside
 * the database file tabgame. Most reads are scoped to one event and go through getCursorForEvent,
 * which appends an SQL fragment built by the caller to an event-id condition. The returned cursors
 * belong to the caller, who must close them. Rows whose server time is null or 0 are the ones
 * getUnsentMessages returns and the ones getLastMessageTime skips. The static getLastMessageTime
 * opens and closes its own helper.
 */
package com.caltelin.tabgame.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class ChatDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 11;
    private static final String LOG_TAG = ChatDBHelper.class.getSimpleName();

    public static String COLUMN_ID = BaseColumns._ID;
    public static String COLUMN_FROM = "sender";
    public static String COLUMN_MESSAGETOKEN = "messagetoken";
    public static String COLUMN_CHATTOKEN = "chattoken";
    public static String COLUMN_MESSAGE = "message";
    public static String COLUMN_TIME = "time";
    public static String COLUMN_TIME_SERVER = "timeserver";
    public static String COLUMN_CHECKSUM = "checksum";
    public static String COLUMN_EVENT_ID = "event";
    public static String COLUMN_SEEN = "seen";
    public static String COLUMN_IS_OPCALL = "isopcall";
    public static String COLUMN_SEEN_AS_OPCALL = "seenasopcall";

    /**
     * The table name is the base name plus this suffix, while the database file uses only the base
     * name.
     */
    private final static String db_name = "_operator_calls";
    private static String base_db_name = "tabgame";

    public ChatDBHelper(Context context) {
        super(context, base_db_name + "", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(getCreateStatement());
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any upgrade drops the table with all stored rows and then recreates it empty.
        database.execSQL(getDropStatement());
        onCreate(database);
    }

    protected String getDropStatement() {
        return "DROP TABLE IF EXISTS " + getDBName();
    }

    protected String getCreateStatement() {
        // The sender defaults to -1, which getUnreadChatMessages uses to leave out rows stored
        // without a sender.
        return "CREATE  TABLE " + getDBName() + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT, " +
                COLUMN_FROM + " INTEGER DEFAULT -1, " +
                COLUMN_MESSAGE + " TEXT, " +
                COLUMN_MESSAGETOKEN + " TEXT, " +
                COLUMN_EVENT_ID + " INTEGER, " +
                COLUMN_CHATTOKEN + " TEXT," +
                COLUMN_SEEN + " INTEGER," +
                COLUMN_IS_OPCALL + " INTEGER, " +
                COLUMN_SEEN_AS_OPCALL + " INTEGER, " +
                COLUMN_TIME + " INTEGER, " +
                COLUMN_TIME_SERVER + " INTEGER, " +
                COLUMN_CHECKSUM + " TEXT)";
    }

    /**
     * Static, so getLastMessageTime and other callers can name the table without an instance.
     */
    public static String getDBName() {
        return base_db_name + db_name;
    }

    public Cursor getEntryWithMessageToken(SQLiteDatabase database, String toLookFor) {
        SQLiteDatabase db = getReadableDatabase();

        String selectQuery = "SELECT * FROM " + getDBName() + " WHERE " + COLUMN_MESSAGETOKEN + " = ?";

        // The token is bound as a parameter, and String.valueOf turns a null token into the text
        // "null".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(toLookFor)});
        return cursor;
    }

    /**
     * Returns the server time of the newest row by local time for the event and chat token, among
     * rows that have a server time. It returns 1 if there is no such row or on an SQL error. The
     * cursor and helper are closed before returning.
     */
    public static long getLastMessageTime(Context context, Integer lastProcessedEvent, String chatToken) {
        long lastTime = 1;
        Cursor cursor = null;
        // A private helper is created so the method can run statically; the finally block closes
        // both the cursor and this helper.
        ChatDBHelper clientDBHelper = new ChatDBHelper(context);

        // The fragment starts with AND because it follows the event condition, and its ORDER BY
        // puts the newest local time first, so only the first row is read.
        String auxString = " AND " + COLUMN_CHATTOKEN + " LIKE ? AND " + COLUMN_TIME_SERVER + " IS NOT NULL AND "
                + COLUMN_TIME_SERVER + " != 0 ORDER BY " + COLUMN_TIME + " DESC" + ";";

        try {
            cursor = clientDBHelper.getCursorForEvent(clientDBHelper.getReadableDatabase(), lastProcessedEvent, auxString,
                    new String[]{String.valueOf(chatToken)});

            // On an empty result moveToFirst returns false and the default of 1 is kept.
            if (cursor.moveToFirst()) {
                lastTime = cursor.getLong(cursor.getColumnIndex(COLUMN_TIME_SERVER));
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Error while trying to get notification from database", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            clientDBHelper.close();
        }
        return lastTime;
    }

    /**
     * Returns all unread chat messages that are not operator calls and have a sender.
     */
    public Cursor getUnreadChatMessages(SQLiteDatabase database, Integer eventId) {
        // The seen flag must be 0 and the row must not be an operator call.
        String auxString = " AND " + COLUMN_SEEN + " = 0 AND " + COLUMN_IS_OPCALL + " = 0 AND " + COLUMN_FROM + " != -1 ";
        Cursor cursor = getCursorForEvent(database, eventId, auxString);
        return cursor;
    }

    public Cursor getOpCallWithServerTimeAndMessage(SQLiteDatabase database, String message, String serverTime) {
        SQLiteDatabase db = getReadableDatabase();

        // Both the server time and the message text must match exactly, and the two values are
        // bound in that order.
        String selectQuery = "SELECT * FROM " + getDBName() + " WHERE " +
                COLUMN_TIME_SERVER + " = ? AND " + COLUMN_MESSAGE + " = ?";

        String[] selectionArgs = {serverTime, message};
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        return cursor;
    }

    public Cursor getUnreadOpCalls(SQLiteDatabase database, Integer eventId) {
        // Operator calls have their own seen flag here, while getUnreadOpCallsAsChatMessage checks
        // the general seen flag, so one call can be read in the chat view and still be unread as
        // an operator call.
        String auxString = " AND " + COLUMN_SEEN_AS_OPCALL + " = 0 AND " + COLUMN_IS_OPCALL + " = 1 ";
        Cursor cursor = getCursorForEvent(database, eventId, auxString);
        return cursor;
    }

    public Cursor getUnreadOpCallsAsChatMessage(SQLiteDatabase database, Integer eventId) {
        String auxString = " AND " + COLUMN_SEEN + " = 0 AND " + COLUMN_IS_OPCALL + " = 1 ";
        Cursor cursor = getCursorForEvent(database, eventId, auxString);
        return cursor;
    }

    public boolean deleteEntryById(SQLiteDatabase database, long id) {
        // Returns true only when at least one row was removed.
        return database.delete(getDBName(), COLUMN_ID + " = " + id, null) > 0;
    }

    public boolean deleteChatMessages(SQLiteDatabase database, Integer eventId, long lastTime) {
        // Removes the event's rows up to and including lastTime plus those with no server time,
        // for example lastTime 500 deletes rows at 300 and 500 and null ones but keeps 600.
        return database.delete(getDBName(), COLUMN_EVENT_ID + " = " + eventId + " AND (" + COLUMN_TIME_SERVER + " <= " + lastTime + " OR " + COLUMN_TIME_SERVER + " is null)", null) > 0;
    }

    public boolean deleteChatMessagesByChatToken(SQLiteDatabase database, Integer eventId, String chatToken) {
        // LIKE without wildcards matches the whole token, and SQLite ignores case for ASCII
        // letters here.
        return database.delete(getDBName(), COLUMN_EVENT_ID + " = " + eventId + " AND " + COLUMN_CHATTOKEN + " LIKE ?", new String[]{String.valueOf(chatToken)}) > 0;
    }

    public boolean deleteChatMessagesByEvent(SQLiteDatabase database, Integer eventId) {
        return database.delete(getDBName(), COLUMN_EVENT_ID + " = " + eventId, null) > 0;
    }


    public Cursor getEntriesForEvent(SQLiteDatabase database, Integer eventId) {
        // An empty fragment selects every row of the event.
        Cursor cursor = getCursorForEvent(database, eventId, "");
        return cursor;
    }

    public Cursor getEntriesForChatroom(SQLiteDatabase database, Integer eventId, String chatToken) {
        String auxString = " AND " + COLUMN_CHATTOKEN + " LIKE ?";
        Cursor cursor = getCursorForEvent(database, eventId, auxString, new String[]{String.valueOf(chatToken)});
        return cursor;
    }


    public Cursor getUnsentMessages(SQLiteDatabase database, Integer eventId) {
        // This is the same null-or-0 server time condition that getLastMessageTime excludes.
        String auxString = " AND (" + COLUMN_TIME_SERVER + " IS NULL OR " + COLUMN_TIME_SERVER + " = 0)";
        Cursor cursor = getCursorForEvent(database, eventId, auxString);
        return cursor;
    }


    /**
     * No arguments are bound, so the fragment must contain no ? placeholders.
     */
    private Cursor getCursorForEvent(SQLiteDatabase database, Integer eventId, String auxString) {
        return getCursorForEvent(database, eventId, auxString, null);
    }


    private Cursor getCursorForEvent(SQLiteDatabase database, Integer eventId, String auxString, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();

        // The event id is concatenated into the query; a null id gives "= null", which matches no
        // rows, and a non-empty fragment must begin with AND or ORDER BY.
        String selectQuery = "SELECT * FROM " + getDBName() + " WHERE " + COLUMN_EVENT_ID + " = " + eventId + auxString;

        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        return cursor;

    }
}
