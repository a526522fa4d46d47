/*
 * Keeps a device-local SQLite store of chat messages, with one message table per room tag and one
 * shared table for notice messages. Each room's message table has a full-text companion whose
 * docid equals the message index. A delete trigger keeps that companion in step when rows are
 * removed. A TableList registry records every table created here, and the existence checks read it
 * instead of sqlite_master. Every public operation is queued on one worker thread and reports back
 * through TalkMessageListener on that thread, so setTalkMessageListener must be called before any
 * operation is queued.
 */
package com.zalvovan.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Talk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TalkMessageHelper {
    /**
     * Log tag built from the class's canonical name; used only for debug output.
     */
    private String TAG = TalkMessageHelper.class.getCanonicalName();

    /**
     * Opens the per-game database file and creates or wipes the TableList registry when the schema
     * version changes.
     */
    DBHelper dbHelper;
    /**
     * Both handles are opened once in the constructor and kept for the life of this object; every
     * statement below runs on one of them.
     */
    private SQLiteDatabase writableDatabase;
    private SQLiteDatabase readableDatabase;
    /**
     * A single worker thread runs tasks one at a time in submission order. A table created by an
     * earlier insert therefore always exists before a later read or search queued behind it, and
     * no two tasks touch the handles at once.
     */
    private ExecutorService dataExecutor = Executors.newSingleThreadExecutor();

    /**
     * Receives every result; each task calls it directly without a null check.
     */
    private TalkMessageListener listener;

    /**
     * Opening the handles here runs DBHelper.onCreate or onUpgrade synchronously on the
     * constructing thread, not on the worker. SQLiteOpenHelper normally hands back the same object
     * for both calls once the writable open succeeds.
     */
    public TalkMessageHelper(Context context) {
        dbHelper = new DBHelper(context);
        writableDatabase = dbHelper.getWritableDatabase();
        readableDatabase = dbHelper.getReadableDatabase();
    }

    // Listener setup
    public void setTalkMessageListener(TalkMessageListener listener) {
        this.listener = listener;
    }

    // Table create & drop
    private void createMessageTable(Talk.TalkRoomID talkRoomID) {
        // A null room or an empty tag returns without creating or registering anything, so the
        // caller's later isTableList check keeps reporting the table as missing.
        if (talkRoomID == null || TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            return;
        }
        String roomTag = talkRoomID.getRoomTag();
        // Both names derive from the raw tag; for tag "lobby" they are Message_lobby and
        // FTSMessage_lobby, so the tag alone decides which pair of tables a room uses.
        String tableName = getMessageTableName(roomTag);
        String fTTableName = getFtsMessageTableName(roomTag);
        Log.d(TAG, "createMessageTable: " + tableName);

        // messageIndex is a single-column INTEGER primary key, which makes it the rowid alias.
        // Writing a row with an existing index therefore overwrites that message, and replace()
        // returns the index itself as the row id.
        String SQL_CREATE_MESSAGE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName) + " (" +
                        MessageEntry.COLUMN_NAME_PLAYER_ID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_CHARACTER_ID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_INDEX + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_PAYLOAD + " TEXT," +
                        MessageEntry.COLUMN_NAME_EXTRA_DATA + " TEXT, " +
                        MessageEntry.COLUMN_NAME_MESSAGE_TYPE + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_CONTENT_TYPE + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_LANG + " TEXT, " +
                        MessageEntry.COLUMN_NAME_TIMESTAMP + " INTEGER," +
                        MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD + " TEXT" +
                        ", PRIMARY KEY(" + MessageEntry.COLUMN_NAME_INDEX + ")" +
                        ")";

        // Older API levels use fts3, newer ones fts4
        String SQL_CREATE_MESSAGE_FTS_ENTRIES = "";
        // Devices at SDK level 15 or lower get an fts3 table and newer devices an fts4 table. In
        // both cases the content option names the message table, so the full-text table does not
        // fill itself; insertMessage writes its rows and the trigger below removes them.
        if(Build.VERSION.SDK_INT <= 15) {
            // The table name appears inside a single-quoted SQL literal, so embedded single quotes
            // are doubled rather than identifier-quoted.
            SQL_CREATE_MESSAGE_FTS_ENTRIES = "CREATE VIRTUAL TABLE "+ quoteIdentifier(fTTableName) + " USING fts3 (" +
                    "content='" + tableName.replace("'", "''") + "', " +
                    MessageEntry.COLUMN_NAME_PAYLOAD + ", " +
                    MessageEntry.COLUMN_NAME_TIMESTAMP +
                    ")";
        }
        else {
            // Only payload and timestamp are indexed; the docid supplied on insert is the link
            // back to the message row.
            SQL_CREATE_MESSAGE_FTS_ENTRIES = "CREATE VIRTUAL TABLE IF NOT EXISTS " + quoteIdentifier(fTTableName) + " USING fts4 (" +
                    "content='" + tableName.replace("'", "''") + "', " +
                    MessageEntry.COLUMN_NAME_PAYLOAD + ", " +
                    MessageEntry.COLUMN_NAME_TIMESTAMP +
                    ")";
        }

        // The base table is created first, then the full-text table, because the trigger below
        // names both tables and needs its ON table to exist.
        writableDatabase.execSQL(SQL_CREATE_MESSAGE_ENTRIES);
        writableDatabase.execSQL(SQL_CREATE_MESSAGE_FTS_ENTRIES);

        // Before any message row is deleted, the full-text row whose docid equals that row's
        // messageIndex is removed. This is how deleteOldMessages and any other delete on the
        // message table avoid leaving search hits for messages that are gone.
        String SQL_EXTERN_BD_ENTRIES =
        "CREATE TRIGGER IF NOT EXISTS " + quoteIdentifier(tableName + "_bd") +
                " BEFORE DELETE ON " + quoteIdentifier(tableName) +
                " FOR EACH ROW BEGIN" +
                " DELETE FROM " + quoteIdentifier(fTTableName) +
                " WHERE docid=old." + MessageEntry.COLUMN_NAME_INDEX + ";" +
                " END;";
        writableDatabase.execSQL(SQL_EXTERN_BD_ENTRIES);

        // Registration comes last, after all three CREATE statements have run; from then on
        // isTableList reports the room as present and insertMessage skips creation.
        insertRoomTagTableList(talkRoomID);
    }

    /**
     * One table holds notices of every type. Its four-column key (noticeType, selectPID,
     * selectCID, messageIndex) lets the same index exist once per type and selection pair. It is
     * not a rowid alias and has no full-text companion. The fixed name is used unquoted.
     */
    private void createNoticeMessageTable() {
        String tableName = getNoticeMessageTableName();
        Log.d(TAG, "createNoticeMessageTable: " + tableName);

        String SQL_CREATE_MESSAGE_ENTRIES =
                "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                        NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + " INTEGER, " +
                        NoticeMessageEntry.COLUMN_NAME_SELECT_PID + " TEXT, " +
                        NoticeMessageEntry.COLUMN_NAME_SELECT_CID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_PLAYER_ID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_CHARACTER_ID + " TEXT, " +
                        MessageEntry.COLUMN_NAME_INDEX + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_PAYLOAD + " TEXT," +
                        MessageEntry.COLUMN_NAME_EXTRA_DATA + " TEXT, " +
                        MessageEntry.COLUMN_NAME_MESSAGE_TYPE + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_CONTENT_TYPE + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_LANG + " TEXT, " +
                        MessageEntry.COLUMN_NAME_TIMESTAMP + " INTEGER, " +
                        MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD + " TEXT" +
                        ", PRIMARY KEY(" + NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE
                        + ", " + NoticeMessageEntry.COLUMN_NAME_SELECT_PID
                        + ", " + NoticeMessageEntry.COLUMN_NAME_SELECT_CID
                        + ", " + MessageEntry.COLUMN_NAME_INDEX + ")" +
                        ")";

        writableDatabase.execSQL(SQL_CREATE_MESSAGE_ENTRIES);
        // Registered with an empty roomTag because notices belong to no room.
        insertTableList(tableName);
    }

    /**
     * Same guard as creation: a null room or an empty tag is ignored.
     */
    private void dropMessageTable(Talk.TalkRoomID talkRoomID) {
        if (talkRoomID == null || TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            return ;
        }
        String roomTag = talkRoomID.getRoomTag();
        String tableName = getMessageTableName(roomTag);
        String fTTableName = getFtsMessageTableName(roomTag);
        Log.d(TAG, "dropMessageTable: " + tableName);

        String sqlDropMessageTable = "DROP TABLE IF EXISTS " + quoteIdentifier(tableName);
        String sqlDropFtsMessageTable = "DROP TABLE IF EXISTS " + quoteIdentifier(fTTableName);

        // Dropping the message table also drops its delete trigger in SQLite, so only the two
        // tables need explicit DROP statements; IF EXISTS makes a repeated drop harmless.
        writableDatabase.execSQL(sqlDropMessageTable);
        writableDatabase.execSQL(sqlDropFtsMessageTable);

        // Both registry rows are removed so a later insertMessage recreates the room's tables from
        // scratch.
        deleteRoomTagTableList(talkRoomID);
    }

    // TableList
    private void insertRoomTagTableList(Talk.TalkRoomID talkRoomID) {
        // Writes two registry rows for the room, one for the message table and one for the
        // full-text table, each tagged with the room tag.
        if (talkRoomID == null || TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            return;
        }
        String roomTag = talkRoomID.getRoomTag();
        String tableName = getMessageTableName(roomTag);
        String fTTableName = getFtsMessageTableName(roomTag);

        ContentValues values = new ContentValues();
        values.put(TableListEntry.COLUMN_NAME_TABLE_NAME, tableName);
        values.put(TableListEntry.COLUMN_NAME_ROOMTAG, roomTag);
        ContentValues values2 = new ContentValues();
        values2.put(TableListEntry.COLUMN_NAME_TABLE_NAME, fTTableName);
        values2.put(TableListEntry.COLUMN_NAME_ROOMTAG, roomTag);
        // myTableName is the registry's primary key, so inserting a name that is already listed
        // fails and SQLiteDatabase.insert returns -1 instead of throwing; a repeated registration
        // leaves the existing row unchanged.
        writableDatabase.insert(TableListEntry.TABLE_NAME, null, values);
        writableDatabase.insert(TableListEntry.TABLE_NAME, null, values2);
    }

    /**
     * Registers a table that belongs to no room, storing an empty roomTag; an empty name is
     * ignored.
     */
    private void insertTableList(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return ;
        }
        ContentValues values = new ContentValues();
        values.put(TableListEntry.COLUMN_NAME_TABLE_NAME, tableName);
        values.put(TableListEntry.COLUMN_NAME_ROOMTAG, "");
        writableDatabase.insert(TableListEntry.TABLE_NAME, null, values);
    }

    /**
     * Returns every registered name, including full-text tables and the notice table, in whatever
     * order the query yields; an empty registry gives an empty list. The cursor is closed in
     * finally even if reading a column throws.
     */
    private List<String> getTableList() {
        Cursor cursor = null;
        List<String> tableList = new ArrayList<>();
        try {
            String[] projection = {
                    TableListEntry.COLUMN_NAME_TABLE_NAME,
            };
            cursor = readableDatabase.query(
                    TableListEntry.TABLE_NAME,
                    projection,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                tableList.add(cursor.getString(cursor.getColumnIndexOrThrow(TableListEntry.COLUMN_NAME_TABLE_NAME)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tableList;
    }

    /**
     * Removes both registry rows of a room in one DELETE, matching either name through two bound
     * arguments.
     */
    private void deleteRoomTagTableList(Talk.TalkRoomID talkRoomID) {
        if (talkRoomID == null || TextUtils.isEmpty(talkRoomID.getRoomTag())) {
            return ;
        }

        String roomTag = talkRoomID.getRoomTag();
        String tableName = getMessageTableName(roomTag);
        String fTTableName = getFtsMessageTableName(roomTag);
        String selection = TableListEntry.COLUMN_NAME_TABLE_NAME + " = ? OR " +
                TableListEntry.COLUMN_NAME_TABLE_NAME + " = ?";
        String[] selectionArgs = { tableName, fTTableName };
        writableDatabase.delete(TableListEntry.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Existence is judged only from the registry, not from sqlite_master, so creation, drop and
     * onUpgrade must keep the registry and the real tables in step. The name is bound as an
     * argument, so any characters in a room tag are matched literally.
     */
    private boolean isTableList(String tableName) {
        Cursor cursor = null;
        try {
            String[] projection = { TableListEntry.COLUMN_NAME_TABLE_NAME };
            String selection = TableListEntry.COLUMN_NAME_TABLE_NAME + " = ?";
            String[] selectionArgs = { tableName };

            cursor = readableDatabase.query(
                    TableListEntry.TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            // Any matching row means registered; since the name is the primary key the count is 0
            // or 1.
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /* Insert Message
    *   - talkRoomID: Is room Tag String
    *   - messageList: Targets to be inserted (TalkMessageList)
    */
    public void insertMessage(final Talk.TalkRoomID talkRoomID, final List<Talk.TalkMessage> messageList) {
        // Returns at once; the work runs on the worker thread. onInsertMessage receives -1 for a
        // null room or empty tag, -2 for a null or empty list, and otherwise the index of the last
        // stored message, or 0 when no entry qualified.
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (talkRoomID == null) {
                    listener.onInsertMessage(-1);
                    return;
                }

                if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                    listener.onInsertMessage(-1);
                    return;
                }
                String roomTag = talkRoomID.getRoomTag();
                String tableName = getMessageTableName(roomTag);
                String fTTableName = getFtsMessageTableName(roomTag);

                // Table is not exist -> create
                if (isTableList(tableName) == false) {
                    createMessageTable(talkRoomID);
                }

                // The list is checked only after the table has been ensured, so a call with an
                // empty list still creates and registers the room's tables before reporting -2.
                if (messageList == null || messageList.size() == 0) {
                    listener.onInsertMessage(-2);
                    return ;
                }

                // Tracks list order, not the highest index. Entries with indices 9 then 4 report
                // 4; with 5, 6, null, 7 the null is skipped and 7 is reported.
                long lastIndex = 0;
                // All rows of one call are written in a single transaction, which commits only
                // because setTransactionSuccessful runs before endTransaction.
                writableDatabase.beginTransaction();
                for (Talk.TalkMessage talkMessage : messageList) {
                    ContentValues values = new ContentValues();
                    // A null message or a message without a user is skipped silently and leaves
                    // lastIndex unchanged.
                    if (talkMessage != null && talkMessage.getUser() != null) {
                        lastIndex = talkMessage.getIndex();
                        values.put(MessageEntry.COLUMN_NAME_PLAYER_ID, talkMessage.getUser().getPlayerID());
                        values.put(MessageEntry.COLUMN_NAME_CHARACTER_ID, talkMessage.getUser().getCharacterID());
                        values.put(MessageEntry.COLUMN_NAME_INDEX, talkMessage.getIndex());
                        values.put(MessageEntry.COLUMN_NAME_PAYLOAD, talkMessage.getPayload());
                        values.put(MessageEntry.COLUMN_NAME_EXTRA_DATA, talkMessage.getExtraData());
                        values.put(MessageEntry.COLUMN_NAME_MESSAGE_TYPE, talkMessage.getMessageType());
                        values.put(MessageEntry.COLUMN_NAME_CONTENT_TYPE, talkMessage.getContentType());
                        values.put(MessageEntry.COLUMN_NAME_LANG, talkMessage.getLang());
                        values.put(MessageEntry.COLUMN_NAME_TIMESTAMP, talkMessage.getTimestamp());
                        values.put(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD, talkMessage.getOriginPayload());
                        // replace() deletes any row with the same messageIndex and inserts the new
                        // one. It returns the new row id, which equals messageIndex, or -1 on
                        // failure.
                        long index = writableDatabase.replace(quoteIdentifier(tableName), null, values);
                        // The full-text row is written only for a positive id. A message stored
                        // with index 0 or below is kept in the table but cannot be found by
                        // full-text search.
                        if (index > 0L) {
                            ContentValues ftsValues = new ContentValues();
                            // docid is set explicitly to the message index; the trigger and
                            // searchMessage's docid subquery both rely on this equality.
                            ftsValues.put("docid", talkMessage.getIndex());
                            ftsValues.put(MessageEntry.COLUMN_NAME_PAYLOAD, talkMessage.getPayload());
                            ftsValues.put(MessageEntry.COLUMN_NAME_TIMESTAMP, talkMessage.getTimestamp());
                            // A replace with an existing docid overwrites the old indexed text, so
                            // re-sent messages are not indexed twice.
                            writableDatabase.replace(quoteIdentifier(fTTableName), null, ftsValues);
                        }
                    }
                }

                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();
                Log.d(TAG, "insertMessage: " + tableName);

                // Called on the worker thread, so a listener that touches UI must switch threads
                // itself.
                listener.onInsertMessage(lastIndex);
            }
        });
    }

    /* Read Message
    *   - talkRoomID: Is room Tag String
    *   - index: startIndex
    *   - count: count of sequencer number
    *   - forwardOrder: readForwardOrder Option
    *   - originMessage: readOriginMessage Option
    *   - isConditionCheck: Check conditions for reading or not
    *   - sequence object for matching requests and returns
    */
     public void readMessage(final Talk.TalkRoomID talkRoomID, final long index, final int count, final boolean forwardOrder, final boolean originMessage, final boolean isConditionCheck, final long sequence) {
         // The map first echoes every request argument plus sequence. Early errors add result, and
         // sometimes changeIndex and changeCount, to that echo. Success replaces the whole map
         // with a new one that drops the echoed request fields.
         dataExecutor.execute(new Runnable() {
             @Override
             public void run() {
                 Map<String, Object> result = new HashMap<String, Object>();
                 result.put("talkRoomID", talkRoomID);
                 result.put("index", index);
                 result.put("count", count);
                 result.put("forwardOrder", forwardOrder);
                 result.put("originMessage", originMessage);
                 result.put("sequence", sequence);

                 // A null room or an empty tag produces an error without changeIndex or
                 // changeCount.
                 if (talkRoomID == null) {
                     Result error = new Result(65538, "talkRoomID is null");
                     result.put("result", error);
                     listener.onReadMessage(result);
                     return;
                 }

                 if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                     Result error = new Result(65538, "talkRoomID.roomTag is null or empty");
                     result.put("result", error);
                     listener.onReadMessage(result);
                     return;
                 }
                 String roomTag = talkRoomID.getRoomTag();
                 String tableName = getMessageTableName(roomTag);

                 // A room that was never written reports the whole request back as changeIndex and
                 // changeCount.
                 if (isTableList(tableName) == false) {
                     Result error = new Result(65538, "Message table is not exist");
                     result.put("result", error);
                     result.put("changeIndex", index);
                     result.put("changeCount", count);
                     listener.onReadMessage(result);
                     return;
                 }

                 String ascDesc = "";
                 long readIndex = 0;
                 long maxIndex = 0;
                 // Forward reads start at index and go up; backward reads end at index and go
                 // down. Index 10 with count 5 gives 10..14 forward and 6..10 backward.
                 if (forwardOrder == true) {
                     ascDesc = "ASC";
                     readIndex = index;
                     maxIndex = index + count - 1;
                 }
                 else {
                     ascDesc = "DESC";
                     readIndex = index - count + 1;
                     maxIndex = index;
                 }

                 // Only the lower bound is clamped. Backward index 3 with count 5 becomes 1..3;
                 // backward index 0 becomes 1..0, an empty range, and maxIndex is never adjusted.
                 if (readIndex < 1) {
                     readIndex = 1;
                 }

                 Cursor cursor = null;
                 List<Talk.TalkMessage> messageList = new ArrayList<>();
                 try {
                     String[] projection = {
                             MessageEntry.COLUMN_NAME_PLAYER_ID,
                             MessageEntry.COLUMN_NAME_CHARACTER_ID,
                             MessageEntry.COLUMN_NAME_INDEX,
                             MessageEntry.COLUMN_NAME_PAYLOAD,
                             MessageEntry.COLUMN_NAME_EXTRA_DATA,
                             MessageEntry.COLUMN_NAME_MESSAGE_TYPE,
                             MessageEntry.COLUMN_NAME_CONTENT_TYPE,
                             MessageEntry.COLUMN_NAME_LANG,
                             MessageEntry.COLUMN_NAME_TIMESTAMP,
                             MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD
                     };

                     // The bounds are longs computed here and are concatenated into the WHERE
                     // clause rather than bound, so no selection arguments are passed.
                     String selection = MessageEntry.COLUMN_NAME_INDEX + " >= " + readIndex + " AND " + MessageEntry.COLUMN_NAME_INDEX + " <= " + maxIndex;
                     String sortOrder =
                             MessageEntry.COLUMN_NAME_INDEX + " " + ascDesc;

                     // The room table name is quoted because the room tag can hold any characters.
                     cursor = readableDatabase.query(
                             quoteIdentifier(tableName),   // The table to query
                             projection,             // The array of columns to return (pass null to get all)
                             selection,              // The columns for the WHERE clause
                             null,          // The values for the WHERE clause
                             null,                   // don't group the rows
                             null,                   // don't filter by row groups
                             sortOrder               // The sort order
                     );

                     // Checks that the rows form one unbroken run exactly covering
                     // readIndex..maxIndex. In ascending order the first row holds the smallest
                     // index and the last the largest; descending swaps them. With no rows both
                     // moves fail, the bounds stay as requested, and the count test below fails
                     // unless the range is empty.
                     if (isConditionCheck) {
                         long readMinIndex = readIndex;
                         long readMaxIndex = maxIndex;
                         if (cursor.moveToLast()) {
                             if (forwardOrder == true) {
                                 readMaxIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                             }
                             else {
                                 readMinIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                             }
                         }
                         if (cursor.moveToFirst()) {
                             if (forwardOrder == true) {
                                 readMinIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                             }
                             else {
                                 readMaxIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                             }
                         }

                         // After moveToFirst this steps the cursor back before the first row, so
                         // the moveToNext loop below starts with the first row instead of skipping
                         // it.
                         cursor.moveToPrevious();
                         Log.d(TAG, "data Match Count: " + cursor.getCount() + ", " + (readMaxIndex - readMinIndex + 1) );
                         // A count that differs from the span means a gap. Forward 10..14 with
                         // rows 10, 11, 13, 14 gives 4 against 5, and the original index and count
                         // are reported back.
                         if (cursor.getCount() != (readMaxIndex - readMinIndex + 1)) {
                             Result error = new Result(65538, "message is not match");
                             result.put("result", error);
                             result.put("changeIndex", index);
                             result.put("changeCount", count);
                             listener.onReadMessage(result);
                             return;
                         }
                         else if (readIndex != readMinIndex || maxIndex != readMaxIndex) {
                             Result error = new Result(65538, "message is not match");
                             result.put("result", error);
                             Log.d(TAG, "index: " + readIndex + ", " + readMinIndex + ", " + maxIndex+ ", " + readMaxIndex);
                             // The start is present and the end is missing. Forward 10..14 holding
                             // 10..12 gives changeIndex 13 and changeCount 2. Backward from 14
                             // over 10..14 holding 10..12 gives changeIndex 14 and changeCount 2,
                             // which reads 13..14 backward.
                             if (readIndex  == readMinIndex) {
                                 if(forwardOrder == true) {
                                     result.put("changeIndex", readMaxIndex + 1);
                                 }
                                 else {
                                     result.put("changeIndex", maxIndex);
                                 }
                                 result.put("changeCount", (int)(maxIndex - readMaxIndex));
                             }
                             else if(maxIndex == readMaxIndex) {
                                 if(forwardOrder == true) {
                                     result.put("changeIndex", readIndex);
                                 }
                                 else {
                                     result.put("changeIndex", readMinIndex - 1);
                                 }
                                 result.put("changeCount", (int)(readMinIndex - readIndex));
                             }
                             else {
                                 // Both ends are missing, so the original request is reported back
                                 // unchanged.
                                 result.put("changeIndex", index);
                                 result.put("changeCount", count);
                             }
                             listener.onReadMessage(result);
                             return;
                         }
                     }

                     // Rows arrive in the requested order, ascending or descending by index, and
                     // the list keeps that order.
                     while (cursor.moveToNext()) {
                         String playerID = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                         String characterID = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                         long messageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                         String payload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                         String extraData = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                         int messageType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                         int contentType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                         String lang = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                         long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));

                         Talk.TalkUser talkUser = new Talk.TalkUser();
                         talkUser.setPlayerID(playerID);
                         talkUser.setCharacterID(characterID);

                         Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                         talkMessage.setTalkUser(talkUser);
                         talkMessage.setIndex(messageIndex);
                         talkMessage.setPayload(payload);
                         talkMessage.setExtraData(extraData);
                         talkMessage.setMessageType(messageType);
                         talkMessage.setContentType(contentType);
                         talkMessage.setLang(lang);
                         talkMessage.setTimestamp(timestamp);

                         // originPayload is read and set only when the caller asked for it;
                         // otherwise the message is left without it.
                         if (originMessage) {
                             String originPayload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD));
                             talkMessage.setOriginPayload(originPayload);
                         }

                         messageList.add(talkMessage);
                     }
                 } finally {
                     if (cursor != null) {
                         cursor.close();
                     }
                 }

                 // The success map is built fresh. It holds a new TalkRoomID carrying only the
                 // room tag, not the caller's object, and it does not echo the request arguments.
                 result = new HashMap<String, Object>();
                 Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                 talkRoomID.setRoomTag(roomTag);

                 result.put("result", new Result(0, "Success"));
                 result.put("talkRoomID", talkRoomID);
                 result.put("talkMessageList", messageList);
                 result.put("sequence", sequence);

                 Log.d(TAG, "readMessage: " + tableName + ", " + messageList.size());
                 listener.onReadMessage(result);
             }
         });
    }

    /* Delete Old Messages
    *   - day: Storage period of data by day standard
    */
    public void deleteOldMessages(final int day) {
        // Runs on the worker thread and reports nothing to the listener. It visits every
        // registered table: message tables, full-text tables and the notice table.
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "deleteDay: " + day);
                List<String> tableList = getTableList();

                for (String tableName: tableList) {
                    // timestamp holds milliseconds, so dividing by 1000 gives Unix seconds. Both
                    // sides become UTC text of the form YYYY-MM-DD HH:MM:SS, which compares in
                    // time order. With day 7, rows stamped at or before exactly seven days ago are
                    // removed; day 0 removes everything up to now.
                    String sqlDeleteMessages = "DELETE FROM " + quoteIdentifier(tableName) +
                            " WHERE datetime(timestamp/1000, 'unixepoch') <= datetime('now','-" + day + " day')";
                    // Each table is a separate statement with no enclosing transaction. Deleting
                    // from a message table also fires its trigger, which removes the matching
                    // full-text rows before that table's own DELETE runs.
                    writableDatabase.execSQL(sqlDeleteMessages);
                }
            }
        });
    }

    /* Search Message
    *   - talkRoomID: Is room Tag String
    *   - keyword: search keyword
    *   - index: Search reference index
    *   - count: count of sequencer number
    *   - likeSearch: LIKE search or Full Search Option
    *   - forwardOrder: readForwardOrder Option
    *   - sequence object for matching requests and returns
    */
    public void searchMessage(final Talk.TalkRoomID talkRoomID, final String keyword, final long index, final int count, final boolean likeSearch, final boolean forwardOrder, final long sequence) {
        // Every outcome is reported through onSearchMessage with the list and sequence as separate
        // arguments. Error maps hold only result and talkRoomID, paired with an empty list.
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (talkRoomID == null) {
                    Result error = new Result(65538, "talkRoomID is null");
                    Map<String, Object> result = new HashMap<String, Object>();
                    List<Talk.TalkMessage> messageList = new ArrayList<>();
                    result.put("result", error);
                    // talkRoomID is null on this path, so the map holds a null under that key.
                    result.put("talkRoomID", talkRoomID);
                    listener.onSearchMessage(result, messageList, sequence);
                    return;
                }

                if (TextUtils.isEmpty(talkRoomID.getRoomTag())) {
                    Result error = new Result(65538, "talkRoomID.roomTag is null or empty");
                    Map<String, Object> result = new HashMap<String, Object>();
                    List<Talk.TalkMessage> messageList = new ArrayList<>();
                    result.put("result", error);
                    result.put("talkRoomID", talkRoomID);
                    listener.onSearchMessage(result, messageList, sequence);
                    return;
                }

                String roomTag = talkRoomID.getRoomTag();
                String tableName = getMessageTableName(roomTag);
                String fTTableName = getFtsMessageTableName(roomTag);
                if (isTableList(tableName) == false) {
                    // Table is not exist -> error
                    Result error = new Result(65538, "Message table is not exist");
                    Map<String, Object> result = new HashMap<String, Object>();
                    List<Talk.TalkMessage> messageList = new ArrayList<>();
                    result.put("result", error);
                    result.put("talkRoomID", talkRoomID);
                    listener.onSearchMessage(result, messageList, sequence);
                    return;
                }

                // asc, desc
                String equalString = "";
                String ascDesc = "";
                String keyword_;
                // LIMIT takes the nearest matches in the search direction. Backward from index 100
                // with count 20 returns up to 20 matches at or below 100, highest first, before
                // the final sort.
                long searchLimit = count;
                // Forward searches look at indices at or above index; backward searches look at
                // indices at or below it, including index itself.
                if (forwardOrder == true) {
                    equalString = " >= ";
                    ascDesc = "ASC";
                }
                else {
                    equalString = " <= ";
                    ascDesc = "DESC";
                }

                StringBuilder sqlStr = new StringBuilder();
                // For a full-text search the keyword is bound to MATCH and read with FTS query
                // syntax. The subquery picks up to count docids, and the outer SELECT fetches the
                // full message rows whose index is among them. The outer query has no ORDER BY,
                // which is why the list is sorted afterwards.
                if (likeSearch == false) {
                    keyword_ = keyword;
                    sqlStr = sqlStr
                            .append("SELECT * FROM ")
                            .append(quoteIdentifier(tableName))
                            .append(" WHERE ")
                            .append(MessageEntry.COLUMN_NAME_INDEX)
                            .append(" IN (SELECT docid FROM ")
                            .append(quoteIdentifier(fTTableName))
                            .append(" WHERE ")
                            .append(quoteIdentifier(fTTableName))
                            .append(" MATCH ? AND docid")
                            .append(equalString)
                            .append(index)
                            .append(" ORDER BY docid ")
                            .append(ascDesc)
                            .append(" LIMIT ")
                            .append(searchLimit)
                            .append(")");
                }
                else {
                    // A LIKE search finds the keyword anywhere in the payload. Any % or _ inside
                    // the keyword also act as wildcards, and SQLite's LIKE ignores case for ASCII
                    // letters by default.
                    keyword_ = "%" + keyword + "%";
                    sqlStr = sqlStr
                            .append("SELECT * FROM ")
                            .append(quoteIdentifier(tableName))
                            .append(" WHERE ")
                            .append(MessageEntry.COLUMN_NAME_PAYLOAD)
                            .append(" LIKE ? AND ")
                            .append(MessageEntry.COLUMN_NAME_INDEX)
                            .append(equalString)
                            .append(index)
                            .append(" ORDER BY ")
                            .append(MessageEntry.COLUMN_NAME_INDEX)
                            .append(" ")
                            .append(ascDesc)
                            .append(" LIMIT ")
                            .append(searchLimit);
                }

                // Only the keyword is bound; index and count are numbers appended directly into
                // the SQL text.
                String selectionArgs[] = {keyword_};
                Cursor cursor = null;
                List<Talk.TalkMessage> messageList = new ArrayList<>();
                try {
                    cursor = readableDatabase.rawQuery(sqlStr.toString(), selectionArgs);
                    if(cursor != null) {
                        while (cursor.moveToNext()) {
                            String playerID = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                            String characterID = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                            long messageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            String payload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                            String extraData = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                            int messageType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                            int contentType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                            String lang = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));
                            // Search always fills originPayload, unlike readMessage, which fills
                            // it only on request.
                            String originPayload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD));

                            Talk.TalkUser talkUser = new Talk.TalkUser();
                            talkUser.setPlayerID(playerID);
                            talkUser.setCharacterID(characterID);

                            Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                            talkMessage.setTalkUser(talkUser);
                            talkMessage.setIndex(messageIndex);
                            talkMessage.setPayload(payload);
                            talkMessage.setExtraData(extraData);
                            talkMessage.setMessageType(messageType);
                            talkMessage.setContentType(contentType);
                            talkMessage.setLang(lang);
                            talkMessage.setTimestamp(timestamp);
                            talkMessage.setOriginPayload(originPayload);
                            messageList.add(talkMessage);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // desc sort
                Comparator<Talk.TalkMessage> comparator = new Comparator<Talk.TalkMessage>() {
                    @Override
                    public int compare(Talk.TalkMessage o1, Talk.TalkMessage o2) {
                        // Larger indices sort first regardless of forwardOrder. A forward search
                        // from 10 that finds 10, 12 and 15 is delivered as 15, 12, 10.
                        if(o1.getIndex() < o2.getIndex()) {
                            return 1;
                        }
                        else if(o1.getIndex() > o2.getIndex()) {
                            return -1;
                        }
                        return 0;
                    }
                };
                // Collections.sort is stable, so two messages with the same index keep their query
                // order.
                Collections.sort(messageList, comparator);

                // Success carries only result and a fresh TalkRoomID holding the tag; the messages
                // and sequence travel as separate listener arguments.
                Map<String, Object> result = new HashMap<String, Object>();
                Talk.TalkRoomID talkRoomID = new Talk.TalkRoomID();
                talkRoomID.setRoomTag(roomTag);
                result.put("result", new Result(0, "Success"));
                result.put("talkRoomID", talkRoomID);

                Log.d(TAG, "searchMessage: " + tableName);
                listener.onSearchMessage(result, messageList, sequence);
            }
        });
    }

    /**
     * Result codes sent to onInsertNoticeMessage: -1 for a negative noticeType, -2 for a null or
     * empty list. Otherwise the index of the last stored element is reported.
     */
    public void insertNoticeMessage(final String selectPID, final String selectCID, final int noticeType, final List<Talk.TalkMessage> messageList) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The noticeType check comes before table creation, so a negative type never
                // creates the notice table.
                if (noticeType < 0) {
                    listener.onInsertNoticeMessage(-1);
                    return;
                }

                String tableName = getNoticeMessageTableName();

                // Table is not exist -> create
                if (isTableList(tableName) == false) {
                    createNoticeMessageTable();
                }

                // As with room messages, the shared table is created and registered even when the
                // list turns out to be null or empty.
                if (messageList == null || messageList.size() == 0) {
                    listener.onInsertNoticeMessage(-2);
                    return ;
                }

                // Holds the index of the last qualifying entry in list order, or 0 when every
                // entry is null or has no user.
                long lastIndex = 0;
                writableDatabase.beginTransaction();
                for (Talk.TalkMessage talkMessage : messageList) {
                    ContentValues values = new ContentValues();
                    if (talkMessage != null && talkMessage.getUser() != null) {
                        lastIndex = talkMessage.getIndex();
                        // A null PID or CID is stored as "", as readNoticeMessage binds it. SQLite
                        // treats NULLs in a non-INTEGER primary key as distinct, so a NULL here
                        // would let replace() add duplicates instead of overwriting.
                        String selectPID_ = selectPID == null ? "" : selectPID;
                        // Normalised the same way as the PID above.
                        String selectCID_ = selectCID;
                        if (selectCID_ == null) {
                            selectCID_ = "";
                        }
                        values.put(NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE, noticeType);
                        values.put(NoticeMessageEntry.COLUMN_NAME_SELECT_PID, selectPID_);
                        values.put(NoticeMessageEntry.COLUMN_NAME_SELECT_CID, selectCID_);
                        values.put(MessageEntry.COLUMN_NAME_PLAYER_ID, talkMessage.getUser().getPlayerID());
                        values.put(MessageEntry.COLUMN_NAME_CHARACTER_ID, talkMessage.getUser().getCharacterID());
                        values.put(MessageEntry.COLUMN_NAME_INDEX, talkMessage.getIndex());
                        values.put(MessageEntry.COLUMN_NAME_PAYLOAD, talkMessage.getPayload());
                        values.put(MessageEntry.COLUMN_NAME_EXTRA_DATA, talkMessage.getExtraData());
                        values.put(MessageEntry.COLUMN_NAME_MESSAGE_TYPE, talkMessage.getMessageType());
                        values.put(MessageEntry.COLUMN_NAME_CONTENT_TYPE, talkMessage.getContentType());
                        values.put(MessageEntry.COLUMN_NAME_LANG, talkMessage.getLang());
                        values.put(MessageEntry.COLUMN_NAME_TIMESTAMP, talkMessage.getTimestamp());
                        values.put(MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD, talkMessage.getOriginPayload());
                        // The composite key makes replace() overwrite only a row equal in notice
                        // type, PID, CID and index; no full-text row is written for notices.
                        writableDatabase.replace(tableName, null, values);
                    }
                }

                writableDatabase.setTransactionSuccessful();
                writableDatabase.endTransaction();
                Log.d(TAG, "insertNoticeMessage: " + tableName);

                listener.onInsertNoticeMessage(lastIndex);
            }
        });
    }

    /**
     * Reads one notice type for one PID and CID pair, using the same windowing, clamping and
     * contiguity check as readMessage but with no room tag. Success returns result, noticeType,
     * talkMessageList and sequence.
     */
    public void readNoticeMessage(final String selectPID, final String selectCID, final int noticeType, final long index, final int count, final boolean forwardOrder, final boolean isConditionCheck, final long sequence) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("noticeType", noticeType);
                result.put("index", index);
                result.put("count", count);
                result.put("forwardOrder", forwardOrder);
                result.put("sequence", sequence);

                String tableName = getNoticeMessageTableName();

                // A missing notice table reports the whole request back as changeIndex and
                // changeCount.
                if (isTableList(tableName) == false) {
                    Result error = new Result(65538, "Message table is not exist");
                    result.put("result", error);
                    result.put("changeIndex", index);
                    result.put("changeCount", count);
                    listener.onReadNoticeMessage(result);
                    return;
                }

                String ascDesc = "";
                long readIndex = 0;
                long maxIndex = 0;
                // Same window as readMessage: index 10 with count 5 reads 10..14 forward and 6..10
                // backward, and the lower bound is clamped to 1.
                if (forwardOrder == true) {
                    ascDesc = "ASC";
                    readIndex = index;
                    maxIndex = index + count - 1;
                }
                else {
                    ascDesc = "DESC";
                    readIndex = index - count + 1;
                    maxIndex = index;
                }

                if (readIndex < 1) {
                    readIndex = 1;
                }

                // Null becomes "" to match how insertNoticeMessage stores it. SQLiteDatabase query
                // also refuses null selection arguments, so binding null here would throw.
                String selectPID_ = selectPID;
                if(selectPID_ == null) {
                    selectPID_ = "";
                }

                String selectCID_ = selectCID;
                if(selectCID_ == null) {
                    selectCID_ = "";
                }

                Cursor cursor = null;
                List<Talk.TalkMessage> messageList = new ArrayList<>();
                try {
                    String[] projection = {
                            MessageEntry.COLUMN_NAME_PLAYER_ID,
                            MessageEntry.COLUMN_NAME_CHARACTER_ID,
                            MessageEntry.COLUMN_NAME_INDEX,
                            MessageEntry.COLUMN_NAME_PAYLOAD,
                            MessageEntry.COLUMN_NAME_EXTRA_DATA,
                            MessageEntry.COLUMN_NAME_MESSAGE_TYPE,
                            MessageEntry.COLUMN_NAME_CONTENT_TYPE,
                            MessageEntry.COLUMN_NAME_LANG,
                            MessageEntry.COLUMN_NAME_TIMESTAMP,
                            MessageEntry.COLUMN_NAME_ORIGIN_PAYLOAD
                    };

                    // noticeType and the index bounds are numbers and are concatenated into the
                    // clause; the PID and CID are bound in that order to the two placeholders.
                    String selection =
                            NoticeMessageEntry.COLUMN_NAME_NOTICE_TYPE + " = " + noticeType + " AND "  +
                                    NoticeMessageEntry.COLUMN_NAME_SELECT_PID + " = ? AND " +
                                    NoticeMessageEntry.COLUMN_NAME_SELECT_CID + " = ? AND " +
                                    MessageEntry.COLUMN_NAME_INDEX + " >= " + readIndex + " AND " +
                                    MessageEntry.COLUMN_NAME_INDEX + " <= " + maxIndex;

                    String selectionArgs[] = {selectPID_, selectCID_};
                    String sortOrder =
                            MessageEntry.COLUMN_NAME_INDEX + " " + ascDesc;

                    cursor = readableDatabase.query(
                            tableName,   // The table to query
                            projection,             // The array of columns to return (pass null to get all)
                            selection,              // The columns for the WHERE clause
                            selectionArgs,          // The values for the WHERE clause
                            null,                   // don't group the rows
                            null,                   // don't filter by row groups
                            sortOrder               // The sort order
                    );

                    // The same unbroken-run check as in readMessage, restricted to rows of this
                    // type and selection pair.
                    if(isConditionCheck) {
                        long readMinIndex = readIndex;
                        long readMaxIndex = maxIndex;
                        if (cursor.moveToLast()) {
                            if (forwardOrder == true) {
                                readMaxIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            }
                            else {
                                readMinIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            }
                        }
                        if (cursor.moveToFirst()) {
                            if (forwardOrder == true) {
                                readMinIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            }
                            else {
                                readMaxIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                            }
                        }

                        // Puts the cursor back before the first row so the loop below reads every
                        // row, starting with the first.
                        cursor.moveToPrevious();
                        Log.d(TAG, "data Match Count: " + cursor.getCount() + ", " + (readMaxIndex - readMinIndex + 1) );
                        // Any gap, for example forward 1..3 with only 1 and 3 stored, reports the
                        // original index and count back.
                        if (cursor.getCount() != (readMaxIndex - readMinIndex + 1)) {
                            Result error = new Result(65538, "message is not match");
                            result.put("result", error);
                            result.put("changeIndex", index);
                            result.put("changeCount", count);
                            listener.onReadNoticeMessage(result);
                            return;
                        }
                        else if (readIndex != readMinIndex || maxIndex != readMaxIndex) {
                            Result error = new Result(65538, "message is not match");
                            result.put("result", error);
                            Log.d(TAG, "index: " + readIndex + ", " + readMinIndex + ", " + maxIndex+ ", " + readMaxIndex);
                            // The start is present, so only the missing end is reported: forward
                            // 1..5 holding 1..3 gives changeIndex 4 and changeCount 2.
                            if (readIndex  == readMinIndex) {
                                if(forwardOrder == true) {
                                    result.put("changeIndex", readMaxIndex + 1);
                                }
                                else {
                                    result.put("changeIndex", maxIndex);
                                }
                                result.put("changeCount", (int)(maxIndex - readMaxIndex));
                            }
                            else if(maxIndex == readMaxIndex) {
                                if(forwardOrder == true) {
                                    result.put("changeIndex", readIndex);
                                }
                                else {
                                    result.put("changeIndex", readMinIndex - 1);
                                }
                                result.put("changeCount", (int)(readMinIndex - readIndex));
                            }
                            else {
                                result.put("changeIndex", index);
                                result.put("changeCount", count);
                            }
                            listener.onReadNoticeMessage(result);
                            return;
                        }
                    }

                    // Rows keep the requested index order; messages are built without
                    // originPayload.
                    while (cursor.moveToNext()) {
                        String playerID = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PLAYER_ID));
                        String characterID = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CHARACTER_ID));
                        long messageIndex = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_INDEX));
                        String payload = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_PAYLOAD));
                        String extraData = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_EXTRA_DATA));
                        int messageType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_MESSAGE_TYPE));
                        int contentType = cursor.getInt(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_CONTENT_TYPE));
                        String lang = cursor.getString(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_LANG));
                        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageEntry.COLUMN_NAME_TIMESTAMP));

                        Talk.TalkUser talkUser = new Talk.TalkUser();
                        talkUser.setPlayerID(playerID);
                        talkUser.setCharacterID(characterID);

                        Talk.TalkMessage talkMessage = new Talk.TalkMessage();
                        talkMessage.setTalkUser(talkUser);
                        talkMessage.setIndex(messageIndex);
                        talkMessage.setPayload(payload);
                        talkMessage.setExtraData(extraData);
                        talkMessage.setMessageType(messageType);
                        talkMessage.setContentType(contentType);
                        talkMessage.setLang(lang);
                        talkMessage.setTimestamp(timestamp);
                        messageList.add(talkMessage);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // The success map is rebuilt, so index, count and forwardOrder from the request
                // are not returned.
                result = new HashMap<String, Object>();
                result.put("result", new Result(0, "Success"));
                result.put("noticeType", noticeType);
                result.put("talkMessageList", messageList);
                result.put("sequence", sequence);

                Log.d(TAG, "readNoticeMessage: " + tableName + ", " + messageList.size());
                listener.onReadNoticeMessage(result);
            }
        });
    }

    /**
     * The tag is appended as is ("lobby" gives Message_lobby), so callers quote the result before
     * using it in SQL.
     */
    private String getMessageTableName(String roomTag) {
        return "Message_" + roomTag;
    }

    /**
     * Shares the tag with the message table name, so the two tables of one room always pair up by
     * tag.
     */
    private String getFtsMessageTableName(String roomTag) {
        return "FTSMessage_" + roomTag;
    }

    /**
     * The notice table name is fixed and contains no quote or space, which is why it is used
     * unquoted.
     */
    private String getNoticeMessageTableName() {
        return "Notice_Message";
    }

    /**
     * Wraps the name in double quotes and doubles any inner double quote, so a"b becomes "a""b".
     * It is static so DBHelper.onUpgrade can use it too.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Column names shared by room message tables and the notice table. messageIndex is the
     * ordering and key column, and timestamp holds epoch milliseconds, as deleteOldMessages
     * assumes.
     */
    public static class MessageEntry implements BaseColumns {
        public static final String COLUMN_NAME_PLAYER_ID = "playerID";
        public static final String COLUMN_NAME_CHARACTER_ID = "characterID";
        public static final String COLUMN_NAME_INDEX = "messageIndex";
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        public static final String COLUMN_NAME_EXTRA_DATA = "extraData";
        public static final String COLUMN_NAME_MESSAGE_TYPE = "messageType";
        public static final String COLUMN_NAME_CONTENT_TYPE = "contentType";
        public static final String COLUMN_NAME_LANG = "lang";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_ORIGIN_PAYLOAD = "originPayload";
    }

    /**
     * Extra key columns present only in the notice table. Being private, they are reachable only
     * from code inside TalkMessageHelper.
     */
    public static class NoticeMessageEntry implements BaseColumns {
        private static final String COLUMN_NAME_NOTICE_TYPE = "noticeType";
        private static final String COLUMN_NAME_SELECT_PID = "selectPID";
        private static final String COLUMN_NAME_SELECT_CID = "selectCID";
    }

    /**
     * The registry table. Each created table gets one row keyed by its name, and room tables also
     * carry their room tag.
     */
    public static class TableListEntry implements BaseColumns {
        public static final String TABLE_NAME = "TableList";
        public static final String COLUMN_NAME_TABLE_NAME = "myTableName";
        public static final String COLUMN_NAME_ROOMTAG = "roomTag";
    }

    /**
     * A non-static inner class, constructed only by TalkMessageHelper. Its static final fields are
     * compile-time constants, which an inner class may declare.
     */
    public class DBHelper extends SQLiteOpenHelper {
        /**
         * Any change to this number in either direction makes onUpgrade or onDowngrade wipe every
         * table.
         */
        public static final int DATABASE_VERSION = 2;
        /**
         * The file name appends the game code, so each game code keeps its own database; for code
         * "abc" the file is Zalvovan.Talk_abc.db.
         */
        public static final String DATABASE_NAME = "Zalvovan.Talk";

        /**
         * The primary key on myTableName is what makes a second registration of the same name
         * fail.
         */
        private final static String SQL_CREATE_TABLELIST_ENTRIES =
                "CREATE TABLE " + TableListEntry.TABLE_NAME + " (" +
                        TableListEntry.COLUMN_NAME_TABLE_NAME + " TEXT PRIMARY KEY," +
                        TableListEntry.COLUMN_NAME_ROOMTAG + " TEXT)";

        public DBHelper(Context context) {
            super(context, DATABASE_NAME + "_" + Configuration.getGameCode() + ".db", null, DATABASE_VERSION);
        }

        /**
         * Only the registry is created here; room and notice tables are created lazily by the
         * insert tasks.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLELIST_ENTRIES);
        }

        /**
         * Does not migrate anything: every table named in sqlite_master, full-text tables
         * included, is dropped and only the empty registry is rebuilt, so all stored messages are
         * lost. Names are collected and the cursor closed before any DROP runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Cursor cursor = null;
            List<String> tables = new ArrayList<>();
            try {
                // Load from sqlite_master
                cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Delete all tables
            for (String tableName : tables) {
                // IF EXISTS lets the loop skip names already removed when an earlier drop took a
                // full-text table and its helper tables with it.
                db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(tableName));
            }

            // Create new table
            onCreate(db);
        }

        /**
         * A downgrade performs the same full wipe and rebuild as an upgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * All five callbacks are invoked on the worker thread. Insert callbacks get a status code or
     * the last index; read callbacks get a map; the search callback gets the map, the list and the
     * request's sequence.
     */
    public interface TalkMessageListener {
        void onInsertMessage(long lastIndex);

        void onInsertNoticeMessage(long lastIndex);

        void onReadMessage(Map<String, Object> result);

        void onReadNoticeMessage(Map<String, Object> result);

        void onSearchMessage(Map<String, Object> result, List<Talk.TalkMessage> messageList, long sequence);
    }
}
