/*
 * Keeps a chat app's local data in one SQLite database: a list of mottos, cached peer profiles,
 * per-peer message history, and friend and block lists. Each data method opens the database
 * through the helper, runs its statements and closes it before returning. Messages link to a user
 * through fd_peer_user_id, which matches tb_users.fd_id, and friend and block rows link through
 * fd_user_id. Message status is stored as the ordinal of Message2.MessageStatus. Unread counts
 * look for status 1, and marking messages read writes 0. Times are stored as "yyyy-MM-dd HH:mm:ss"
 * text and parsed back, with the current time used when parsing fails.
 */
package com.galvevel.strangemoment.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvevel.strangemoment.model.Message2;
import com.galvevel.strangemoment.model.Record;
import com.galvevel.strangemoment.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
    Context context;
    public ChatDatabaseHelper(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade on existing installs,
        // which drops and recreates every table, so all stored chats, users and friends are lost.
        super(context, "baro__2_qq.db", null, 5);
        this.context = context;
    }
    public ArrayList<String> getMottos(){
        ArrayList<String> mottos = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        // fd_id is AUTOINCREMENT and replaceMottos inserts in list order, so ascending fd_id
        // returns the mottos in the order they were last saved.
        Cursor cursor = database.rawQuery("SELECT fd_name FROM tb_mottos ORDER BY fd_id ASC;", null);
        while (cursor.moveToNext()){
            mottos.add(cursor.getString(0));
        }
        database.close();
        return mottos;
    }
    // 获取聊天总览列表
    public ArrayList<Record> getChatSummaries(boolean isFriend){
        ArrayList<Record> records = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        String sql;
        // With isFriend the inner JOIN on tb_friends keeps only users who have a friend row;
        // otherwise every cached user is listed. LEFT JOIN keeps users with no messages, and GROUP
        // BY collapses each user's many message rows into one. Ordering by MAX(fd_id) DESC puts
        // the most recent conversation first, and users with no messages have a NULL maximum,
        // which SQLite sorts last in descending order.
        if(isFriend){
            sql = "SELECT tb_users.fd_id, tb_users.fd_id AS user_id, tb_users.fd_nickname AS user_nickname, "
                    + "tb_users.fd_sex AS user_sex, tb_users.fd_age AS user_age, "
                    + "tb_users.fd_photo_url AS user_photo_url, tb_users.fd_character_id AS user_character_id, "
                    + "tb_users.fd_latitude AS user_latitude, tb_users.fd_longitude AS user_longitude, "
                    + "tb_users.fd_distance AS user_distance, "
                    + "(SELECT COUNT(*) AS unread_number FROM tb_messages WHERE tb_messages.fd_peer_user_id = tb_users.fd_id AND tb_messages.fd_status = 1) FROM tb_users "
                    + "LEFT JOIN tb_messages ON tb_messages.fd_peer_user_id = tb_users.fd_id "
                    + "JOIN tb_friends ON tb_users.fd_id = tb_friends.fd_user_id "
                    + "GROUP BY tb_users.fd_id ORDER BY MAX(tb_messages.fd_id) DESC ;";
        }else {
            sql = "SELECT tb_users.fd_id, tb_users.fd_id AS user_id, tb_users.fd_nickname AS user_nickname, "
                    + "tb_users.fd_sex AS user_sex, tb_users.fd_age AS user_age, "
                    + "tb_users.fd_photo_url AS user_photo_url, tb_users.fd_character_id AS user_character_id, "
                    + "tb_users.fd_latitude AS user_latitude, tb_users.fd_longitude AS user_longitude, "
                    + "tb_users.fd_distance AS user_distance, "
                    + "(SELECT COUNT(*) AS unread_number FROM tb_messages WHERE tb_messages.fd_peer_user_id = tb_users.fd_id AND tb_messages.fd_status = 1) FROM tb_users "
                    + "LEFT JOIN tb_messages ON tb_messages.fd_peer_user_id = tb_users.fd_id "
                    + "GROUP BY tb_users.fd_id ORDER BY MAX(tb_messages.fd_id) DESC ;";
        }
        // Columns 0 and 1 both hold the user id, so the fields below start at index 1. Index 10 is
        // the unnamed subquery that counts this peer's messages with status 1.
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()){
            Record record = new Record();
            Message2 message = new Message2();
            User user = new User();
            user.userId = cursor.getInt(1);
            user.nickname = cursor.getString(2);
            user.sex = cursor.getInt(3);
            user.age = cursor.getInt(4);
            user.photoUrl = cursor.getString(5);
            user.characterId = cursor.getInt(6);
            user.latitude = cursor.getFloat(7);
            user.longitude = cursor.getFloat(8);
            user.distance = cursor.getFloat(9);
            message.sender = user;
            record.count = cursor.getInt(10);
            // Highest fd_id means the most recently inserted message for this peer, which supplies
            // the preview text, direction, time and status.
            Cursor messageCursor = database.rawQuery("SELECT fd_is_sent, fd_message, fd_is_image, fd_time, fd_status FROM tb_messages "
                    + "WHERE fd_peer_user_id = " + user.userId + " ORDER BY  fd_id DESC limit 1 offset 0 ", null);
            Message2.MessageStatus status;
            if(messageCursor.moveToNext()) {
                message.isSelf = messageCursor.getInt(0) == 1;
                message.content = messageCursor.getString(1);
                message.isImage = messageCursor.getInt(2) == 1;
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    message.sentAt = formatter.parse(messageCursor.getString(3));
                } catch (ParseException e) {
                    message.sentAt = new Date();
                }
                // The stored integer is used directly as an enum ordinal, so it must lie between 0
                // and the number of MessageStatus values minus one.
                status = Message2.MessageStatus.values()[messageCursor.getInt(4)];
            }
            else {
                // A user with no messages gets an empty preview stamped with the current time and
                // a read status.
                message.isSelf = false;
                message.content = "";
                message.isImage = false;
                message.sentAt = new Date();
                status = Message2.MessageStatus.MessageStatus_Read;
            }
            message.status = status;
            record.message = message;
            records.add(record);
            messageCursor.close();
        }
        database.close();
        return records;
    }
    public void saveMessage(Message2 message){
        insertMessage(message.sender, message.isSelf, message.content, message.isImage,
                message.status.ordinal(), message.type);
    }
    /**
     * fd_time is stamped with the moment of insertion, not with the message's own sentAt. payType
     * goes into fd_pay_type, where canSendFreeToday looks for the value 1.
     */
    public void insertMessage(User user, boolean isSent, String msg, boolean isImage, int status, int payType){
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("fd_peer_user_id", user.userId);
        cv.put("fd_is_sent", isSent ? 1 : 0);
        cv.put("fd_message", msg);
        cv.put("fd_is_image", isImage ? 1 : 0);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        Date date = new Date();
        cv.put("fd_time", formatter.format(date));
        cv.put("fd_status", status);
        cv.put("fd_pay_type", payType);
        database.insert("tb_messages", null, cv);
        database.close();
    }
    /**
     * Deletes every motto and then inserts the given list in order, so an empty list leaves the
     * table empty. Only a failure to open the database is caught and printed; other SQLite errors
     * reach the caller.
     */
    public void replaceMottos(ArrayList<String> mottos){
        try {
            SQLiteDatabase database = getWritableDatabase();
            database.execSQL("DELETE FROM tb_mottos;");
            for (String motto : mottos) {
                ContentValues cv = new ContentValues();
                cv.put("fd_name", motto);
                database.insert("tb_mottos", null, cv);
            }
            database.close();
        }
        catch (SQLiteCantOpenDatabaseException e){
            e.printStackTrace();
        }
    }
    /**
     * Counts messages sent to this peer (fd_is_sent = 1) with pay type 1 whose time lies at most
     * 1.0 day before now. Example: a message stamped 20 hours ago gives a difference of about
     * 0.83, is counted and yields false; one from 25 hours ago gives about 1.04 and is ignored.
     */
    public boolean canSendFreeToday(int user_id){
        boolean result = true;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT count(fd_id) FROM tb_messages WHERE fd_peer_user_id = ? AND fd_is_sent = 1 AND fd_pay_type = 1 AND julianday('now') - julianday(fd_time) <= 1.0"
                , new String[]{String.valueOf(user_id)});
        int count = 0;
        if(cursor.moveToNext())
            count = cursor.getInt(0);
        database.close();
        if(count >= 1)
            result = false;
        return result;
    }
    /**
     * Works as an upsert keyed on fd_id. tb_users has no primary key, so this existence check is
     * what stops a second row being added for the same user. The result is true on every path.
     */
    public boolean saveUser(User user){
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM tb_users WHERE fd_id = " + user.userId, null);
        boolean isExisting = false;
        if(cursor.moveToNext()){
            isExisting = true;
        }
        database.close();
        database = getWritableDatabase();
        if(isExisting){
            ContentValues cv = new ContentValues();
            cv.put("fd_nickname", user.nickname);
            cv.put("fd_sex", user.sex);
            cv.put("fd_age", user.age);
            cv.put("fd_photo_url", user.photoUrl);
            cv.put("fd_character_id", user.characterId);
            cv.put("fd_latitude", user.latitude);
            cv.put("fd_longitude", user.longitude);
            cv.put("fd_distance", user.distance);
            // fd_id is not in the update values, so only the profile fields change.
            database.update("tb_users", cv, "fd_id=?", new String[]{String.valueOf(user.userId)});
        }
        else {
            ContentValues cv = new ContentValues();
            cv.put("fd_id", user.userId);
            cv.put("fd_nickname", user.nickname);
            cv.put("fd_sex", user.sex);
            cv.put("fd_age", user.age);
            cv.put("fd_photo_url", user.photoUrl);
            cv.put("fd_character_id", user.characterId);
            cv.put("fd_latitude", user.latitude);
            cv.put("fd_longitude", user.longitude);
            cv.put("fd_distance", user.distance);
            database.insert("tb_users", null, cv);
        }
        database.close();
        return true;
    }
    /**
     * Returns true when a cached profile row exists for the user's id.
     */
    public boolean contains(User user){
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT fd_id FROM tb_users WHERE fd_id = ?", new String[]{String.valueOf(user.userId)});
        boolean isExisting = cursor.moveToNext();
        cursor.close();
        database.close();
        return isExisting;
    }
    /**
     * Counts messages with status 1 across all peers, which gives the app-wide unread total.
     */
    public int getUnreadCount(){
        int unreadCount = 0;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM tb_messages WHERE fd_status = 1;", null);
        if(cursor.moveToNext())
            unreadCount = cursor.getInt(0);
        database.close();
        return unreadCount;
    }

    /**
     * Reads columns by position, matching the tb_messages column order in onCreate: 0 id, 2 sent
     * flag, 3 text, 4 image flag, 5 time, 6 status. fd_pay_type is not read. Every message gets
     * the given user as sender, including ones sent by this device; isSelf tells them apart. With
     * no ORDER BY, rows come back in whatever order SQLite returns.
     */
    public ArrayList<Message2> getMessagesWith(User user){
        ArrayList<Message2> messages = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM tb_messages WHERE fd_peer_user_id = ?",
                                        new String[]{String.valueOf(user.userId)});
        while (cursor.moveToNext()){
            Message2 message = new Message2();
            message.sender = user;
            message.id = cursor.getInt(0);
            message.isSelf = cursor.getInt(2) == 1;
            message.content = cursor.getString(3);
            message.isImage = cursor.getInt(4) == 1;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                message.sentAt = formatter.parse(cursor.getString(5));
            } catch (Exception e) {
                message.sentAt = new Date();
            }
            message.status = Message2.MessageStatus.values()[cursor.getInt(6)];
            messages.add(message);
        }
        database.close();
        return messages;
    }

    /**
     * Messages are deleted before users. Both use the same subquery on tb_friends, so a peer with
     * at least one friend row keeps both their messages and their profile.
     */
    public void deleteNonFriendData(){
        SQLiteDatabase database = getWritableDatabase();
        database.delete("tb_messages", "fd_peer_user_id NOT IN (SELECT fd_user_id FROM tb_friends)", null);
        database.delete("tb_users", "fd_id NOT IN (SELECT fd_user_id FROM tb_friends)", null);
        database.close();
    }
    /**
     * Removes the peer's messages and cached profile but leaves any friend or block rows for that
     * user.
     */
    public void deleteChatWith(User user){
        SQLiteDatabase database = getWritableDatabase();
        database.delete("tb_messages", "fd_peer_user_id = ?", new String[]{String.valueOf(user.userId)});
        database.delete("tb_users", "fd_id=?", new String[]{String.valueOf(user.userId)});
        database.close();
    }
    /**
     * The "fd_id > 0" condition matches every AUTOINCREMENT row, but tb_users ids come from the
     * caller, so users with an id of zero or below stay. Mottos and the block list are not
     * touched.
     */
    public void clearAllData(){
        SQLiteDatabase database = getWritableDatabase();
        database.delete("tb_messages", "fd_id > 0", null);
        database.delete("tb_users", "fd_id > 0", null);
        database.delete("tb_friends", "fd_id > 0", null);
        database.close();
    }

    /**
     * Only this peer's messages with status 1 change to 0; messages with any other status keep it.
     */
    public void markMessagesRead(User user){
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_status", 0);
        database.update("tb_messages", values, "fd_status=? AND fd_peer_user_id = ?", new String[]{"1", String.valueOf(user.userId)});
        database.close();
    }
    public void markAllMessagesRead(){
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_status", 0);
        database.update("tb_messages", values, "fd_status=?", new String[]{"1"});
        database.close();
    }
    /**
     * Inserts without checking for an existing row, so calling it twice for the same user leaves
     * two friend rows; removeFriend deletes all of them.
     */
    public void addFriend(User user){
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_user_id", user.userId);
        database.insert("tb_friends", null, values);
        database.close();
    }
    public void removeFriend(User user){
        SQLiteDatabase database = getWritableDatabase();
        database.delete("tb_friends", "fd_user_id=?",  new String[]{String.valueOf(user.userId)});
        database.close();
    }
    public boolean isFriend(User user){
        boolean isFriend = false;
        SQLiteDatabase database = getReadableDatabase();
        // Empty strings for groupBy, having and orderBy add no such clause. Any matching row makes
        // the result true.
        Cursor cursor = database.query("tb_friends", new String[]{"fd_id"}, "fd_user_id=?", new String[]{String.valueOf(user.userId)}, "", "", "");
        if(cursor.moveToNext())
            isFriend = true;
        database.close();
        return isFriend;
    }

    /**
     * As with addFriend, repeated calls add duplicate rows, and unblockUser removes every row for
     * the user.
     */
    public void blockUser(User user){
        SQLiteDatabase database = getWritableDatabase();
        // 将用户加入屏蔽名单。
        ContentValues cv = new ContentValues();
        cv.put("fd_user_id", user.userId);
        database.insert("tb_block_users", null, cv);
        database.close();
    }
    public void unblockUser(User user){
        SQLiteDatabase database = getWritableDatabase();
        database.delete("tb_block_users", "fd_user_id=?", new String[]{String.valueOf(user.userId)});
        database.close();
    }
    public boolean isBlocked(User user){
        boolean isBlocked = false;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("tb_block_users", new String[]{"fd_id"}, "fd_user_id=?", new String[]{String.valueOf(user.userId)},
                "", "", "");
        if(cursor.moveToNext())
            isBlocked = true;
        database.close();
        return isBlocked;
    }
    /**
     * Runs only when the database file is first created. tb_users.fd_id is a plain INTEGER rather
     * than a key, so saveUser's existence check is what keeps one row per user.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE tb_mottos (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_name TEXT);";
        db.execSQL(sql);
        sql = "CREATE TABLE tb_users (fd_id INTEGER, fd_nickname TEXT, fd_sex INTEGER," +
                " fd_age INTEGER, fd_photo_url TEXT, fd_character_id INTEGER, fd_latitude FLOAT, fd_longitude FLOAT, fd_distance FLOAT);";
        db.execSQL(sql);
        sql = "CREATE TABLE tb_messages (fd_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " fd_peer_user_id INTEGER, fd_is_sent INTEGER, fd_message TEXT, fd_is_image INTEGER, fd_time TEXT, fd_status INTEGER, fd_pay_type INTEGER);";
        db.execSQL(sql);
        sql = "CREATE TABLE tb_friends (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_user_id INTEGER);";
        db.execSQL(sql);
        sql = "CREATE TABLE tb_block_users (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_user_id INTEGER);";
        db.execSQL(sql);
        sql = "CREATE TABLE tb_chat_request_history (fd_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " fd_peer_user_id INTEGER, fd_type INTEGER, fd_time TEXT);";
        db.execSQL(sql);
        sql = "CREATE TABLE tb_matching (fd_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " fd_peer_user_id INTEGER, fd_matching_values TEXT, fd_black_removed INTEGER, fd_time TEXT);";
        db.execSQL(sql);
    }

    /**
     * Ignores oldVersion and newVersion, drops every table and rebuilds the schema through
     * onCreate, so any version change starts from an empty database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS tb_mottos;";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_users;";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_messages;";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_friends";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_block_users;";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_chat_request_history";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_matching";
        db.execSQL(sql);
        onCreate(db);
    }
}
