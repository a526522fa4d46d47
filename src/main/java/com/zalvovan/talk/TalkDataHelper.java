/*
 * Keeps the talk kit's local data in a per-game SQLite file: a key-value table and a block history
 * table keyed by user and block time. Every public method except isBlockMessage queues a Runnable
 * on one single-thread executor, so tasks run one at a time in call order and each listener runs
 * on that worker thread, not on the caller's. A user is matched by the key from getUserKey. A row
 * with unblockTimestamp 0 counts as a block still in force, and updateBlockHistory ends it by
 * setting that timestamp.
 */
package com.zalvovan.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The talk kit's local store in SQLite: a key-value table (the spam policies and their rooms) and
 * the block history. Every task runs on one thread in the order queued, and answers its listener
 * on that thread with a map: "value" for get, "result" for the others, plus "blockHistoryList",
 * "talkUserList" or "talkMessageList" for the reads.
 */
public class TalkDataHelper {

    public interface TalkDataHelperListener {
        void onResult(Map<String, Object> params);
    }

    private static final String KEY_VALUE_TABLE = "KeyValue";
    private static final String BLOCK_TABLE = "BlockHistory";
    private static final String SQL_CREATE_BLOCK_TABLE = "CREATE TABLE IF NOT EXISTS " + BLOCK_TABLE
            + " (userKey TEXT, talkUser TEXT, blockTimestamp INTEGER, unblockTimestamp INTEGER, PRIMARY KEY(userKey, blockTimestamp))";

    /**
     * Opened once in the constructor and then used both by the queued tasks and by isBlockMessage
     * on its caller's thread.
     */
    private final SQLiteDatabase database;
    /**
     * With a single worker thread, a queued read sees every write queued before it, and
     * dropBlockTable followed by createBlockTable completes before any later task runs.
     */
    private final ExecutorService dataExecutor = Executors.newSingleThreadExecutor();

    public TalkDataHelper(Context context) {
        // getWritableDatabase runs on the constructing thread; on first use it creates the file
        // and both tables through DBHelper.onCreate.
        database = new DBHelper(context).getWritableDatabase();
    }

    public void get(final String key, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String value = null;
                // key is the table's primary key, so at most one row matches; a missing key
                // answers "value" as null, and this map has no "result" entry.
                Cursor cursor = database.query(KEY_VALUE_TABLE, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
                cursor.close();
                Map<String, Object> params = new HashMap<>();
                params.put("value", value);
                listener.onResult(params);
            }
        });
    }

    public void insert(String key, String value, TalkDataHelperListener listener) {
        put(key, value, listener);
    }

    public void update(String key, String value, TalkDataHelperListener listener) {
        put(key, value, listener);
    }

    /**
     * insert and update both end here: CONFLICT_REPLACE removes any row with the same key before
     * inserting, so a new key is added and an existing one is overwritten. insertWithOnConflict
     * returns -1 on failure, which becomes the database error Result.
     */
    private void put(final String key, final String value, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                long row = database.insertWithOnConflict(KEY_VALUE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                listener.onResult(resultMap(row != -1));
            }
        });
    }

    public void dropBlockTable() {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Removes all block history; the block methods have no table to use until
                // createBlockTable is queued after this.
                database.execSQL("DROP TABLE IF EXISTS " + BLOCK_TABLE);
            }
        });
    }

    public void createBlockTable() {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                database.execSQL(SQL_CREATE_BLOCK_TABLE);
            }
        });
    }

    public void insertBlockHistory(final List<TalkConfiguration.BlockHistory> blockHistoryList, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Starts true so an empty list reports success; every row is still tried after a
                // failure, and one failed row turns the whole answer into a database error.
                boolean success = true;
                for (TalkConfiguration.BlockHistory blockHistory : blockHistoryList) {
                    ContentValues values = new ContentValues();
                    // The primary key is (userKey, blockTimestamp): inserting the same user and
                    // time again replaces that row, while a new time adds another block to the
                    // history. A null user gets the key "" and a null talkUser column.
                    values.put("userKey", getUserKey(blockHistory.getTalkUser()));
                    values.put("talkUser", blockHistory.getTalkUser() == null ? null : blockHistory.getTalkUser().toJSONObject().toString());
                    values.put("blockTimestamp", blockHistory.getBlockTimestamp());
                    values.put("unblockTimestamp", blockHistory.getUnblockTimestamp());
                    success &= database.insertWithOnConflict(BLOCK_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
                }
                listener.onResult(resultMap(success));
            }
        });
    }

    /**
     * Sets the unblock time of the user's current block.
     */
    public void updateBlockHistory(final TalkConfiguration.BlockHistory blockHistory, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("unblockTimestamp", blockHistory.getUnblockTimestamp());
                // Only rows with unblockTimestamp 0 change, so finished blocks keep their times;
                // if the user has no open block, 0 rows change and the answer is a database error.
                int rows = database.update(BLOCK_TABLE, values, "userKey = ? AND unblockTimestamp = 0",
                        new String[]{getUserKey(blockHistory.getTalkUser())});
                listener.onResult(resultMap(rows > 0));
            }
        });
    }

    /**
     * Answers "blockHistoryList" with the user's history, or everyone's for a null user, oldest first.
     */
    public void getBlockUserHistory(final Talk.TalkUser talkUser, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Rows are ordered by blockTimestamp ascending; a row whose stored user JSON is
                // missing or unreadable yields a BlockHistory with a null user.
                Cursor cursor = talkUser == null
                        ? database.query(BLOCK_TABLE, null, null, null, null, null, "blockTimestamp")
                        : database.query(BLOCK_TABLE, null, "userKey = ?", new String[]{getUserKey(talkUser)}, null, null, "blockTimestamp");
                List<TalkConfiguration.BlockHistory> blockHistoryList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    blockHistoryList.add(new TalkConfiguration.BlockHistory(readTalkUser(cursor),
                            cursor.getLong(cursor.getColumnIndexOrThrow("blockTimestamp")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("unblockTimestamp"))));
                }
                cursor.close();
                Map<String, Object> params = resultMap(true);
                params.put("blockHistoryList", blockHistoryList);
                listener.onResult(params);
            }
        });
    }

    /**
     * Answers "talkUserList" with the users blocked now.
     */
    public void getBlockUsers(final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Selects every open block, one list entry per row, ordered by block time; an
                // entry is null when its stored JSON cannot be read.
                Cursor cursor = database.query(BLOCK_TABLE, null, "unblockTimestamp = 0", null, null, null, "blockTimestamp");
                List<Talk.TalkUser> talkUserList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    talkUserList.add(readTalkUser(cursor));
                }
                cursor.close();
                Map<String, Object> params = resultMap(true);
                params.put("talkUserList", talkUserList);
                listener.onResult(params);
            }
        });
    }

    /**
     * @return whether the message's sender is blocked now
     */
    public boolean isBlockMessage(Talk.TalkMessage talkMessage) {
        // Runs synchronously on the caller's thread, unlike the queued methods, and a message
        // without a user counts as not blocked.
        if (talkMessage == null || talkMessage.getUser() == null) {
            return false;
        }
        Cursor cursor = database.query(BLOCK_TABLE, new String[]{"userKey"}, "userKey = ? AND unblockTimestamp = 0",
                new String[]{getUserKey(talkMessage.getUser())}, null, null, null);
        // Any open row for the key counts: playerID "p1" and characterID "c2" look up the key
        // "p1_c2".
        boolean blocked = cursor.getCount() > 0;
        cursor.close();
        return blocked;
    }

    /**
     * Marks each message whose sender is blocked now, and answers them as "talkMessageList".
     */
    public void isBlockMessageList(final List<Talk.TalkMessage> talkMessageList, final TalkDataHelperListener listener) {
        dataExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Messages are changed in place and the same list goes back to the listener; a
                // null list answers a database error with a null "talkMessageList".
                if (talkMessageList != null) {
                    for (Talk.TalkMessage talkMessage : talkMessageList) {
                        if (isBlockMessage(talkMessage)) {
                            talkMessage.setBlocked(true);
                        }
                    }
                }
                Map<String, Object> params = resultMap(talkMessageList != null);
                params.put("talkMessageList", talkMessageList);
                listener.onResult(params);
            }
        });
    }

    /**
     * The same key as TalkManager's block set: playerID + "_" + characterID.
     */
    private static String getUserKey(Talk.TalkUser talkUser) {
        return talkUser == null ? "" : talkUser.getPlayerID() + "_" + talkUser.getCharacterID();
    }

    private static Talk.TalkUser readTalkUser(Cursor cursor) {
        String json = cursor.getString(cursor.getColumnIndexOrThrow("talkUser"));
        try {
            // A JSON error gives a null user instead of failing the whole read.
            return json == null ? null : new Talk.TalkUser(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Map<String, Object> resultMap(boolean success) {
        Map<String, Object> params = new HashMap<>();
        // Every failure shares code 65538 and one message, so the answer does not say which row or
        // statement failed.
        params.put("result", success ? new Result(0, "Success") : new Result(65538, "database error"));
        return params;
    }

    private static class DBHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "Zalvovan.TalkData";

        /**
         * With gameCode "g1" the file is "Zalvovan.TalkData_g1.db"; onUpgrade is reached only
         * after DATABASE_VERSION is raised above 1.
         */
        DBHelper(Context context) {
            // one database a game, like the message store
            super(context, DATABASE_NAME + "_" + Configuration.getGameCode() + ".db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only when the file is first created; the block table's statement uses
            // IF NOT EXISTS, so the same SQL also serves createBlockTable.
            db.execSQL("CREATE TABLE " + KEY_VALUE_TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
            db.execSQL(SQL_CREATE_BLOCK_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
