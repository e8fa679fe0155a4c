/*
 * Reads and writes the messages table of a local SQLite database named "myesq". The open database
 * is held in a static field, so every instance uses the same handle. A constructor opens the
 * database only when it is absent or closed. close() closes it for all instances, and the next
 * constructor opens it again.
 */
package com.ixvelin.myesqng.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MessageDatabase {

    /**
     * Static, so closing it through one instance affects every instance.
     */
    static SQLiteDatabase database = null;
    private Context context = null;

    @SuppressLint("WrongConstant")
    public MessageDatabase(Context context) {
        this.context = context;
        try {

            // private mode: accessible only to this application
            if (database == null || !database.isOpen()) database = this.context.openOrCreateDatabase("myesq", Context.MODE_PRIVATE, null);

        } catch (Exception e) {

        }
    }

    /**
     * Counts the rows whose userId matches, by returning the cursor's row count. Any exception
     * prints a stack trace and the method returns 0.
     */
    public int countMessages(String userId){
        int value = 0;
        try {

            // userId is passed as a bound argument and not built into the SQL text.
            Cursor c = database.rawQuery("SELECT * FROM messages where userId=?", new String[]{userId});

            c.moveToFirst();

            value = c.getCount();

            c.close();

        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    public void close() {
        if(database != null){
            database.close();
            // Setting the field to null makes the next constructor open a new handle.
            database = null;
        }
    }


    public void insertMessage(String userId, long messageId, String message, String messageType, long messageTime, String status){
        ContentValues content = new ContentValues();
        content.put("userId", userId);
        content.put("messageId", messageId);
        content.put("message", message);
        content.put("messageType", messageType);
        content.put("messageTime", messageTime);
        content.put("status", status);

        // The row id that insert returns is not used, so a failed insert leaves no trace for the
        // caller.
        database.insert("messages", null, content);
    }
}
