/*
 * Stores cached news in one SQLite table, ARTICLES, with one row per tag and news id. Each row
 * holds the news as UTF-8 text written by Writer.writeFlow and read by Parser.parseFlow, plus
 * EDITO, PUBDATE and a POSITION for list order. Every method opens the database and closes it
 * before returning, so callers hold no handle between calls. Rows that fail to serialize or parse
 * are logged and skipped instead of failing the whole call.
 */
package com.solvarex.appygeekchina.cms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.ext.util.Log;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Raising the version number 4 triggers onUpgrade, which discards every cached row.
        super(context, "offline", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) throws SQLException {
        // UNIQUE (TAG, ID) lets insertNews replace an existing row for the same news under the
        // same tag instead of adding a duplicate.
        db.execSQL("CREATE TABLE ARTICLES (TAG INTEGER, ID INTEGER, DATA TEXT, EDITO INTEGER, PUBDATE LONG, POSITION INTEGER, UNIQUE (TAG, ID))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
        db.execSQL("DROP TABLE IF EXISTS ARTICLES");
        onCreate(db);
    }

    public long size(Context context) {
        // Returns the size in bytes of the database file, or 0 if the file does not exist yet.
        return context.getDatabasePath("offline").length();
    }

    private String serialize(News news) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The news is written as a one-item flow, so unserialize reads it back as element 0 of the
        // parsed flow.
        ArrayList<News> flow = new ArrayList<News>();
        flow.add(news);
        Writer.writeFlow(out, flow);
        return out.toString("UTF-8");
    }

    private News unserialize(String data) throws IOException, ParseException {
        return Parser.parseFlow(new ByteArrayInputStream(data.getBytes("UTF-8")), null).get(0);
    }

    public void insertNews(Tag tag, Iterable<News> news) throws SQLException {
        SQLiteDatabase db = getWritableDatabase();
        // Positions count from 0 in iteration order, and null entries take no position.
        int position = 0;
        for (News n : news) {
            if (n != null) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("TAG", tag.id);
                    values.put("ID", n.id);
                    values.put("DATA", serialize(n));
                    values.put("EDITO", n.editoType);
                    values.put("PUBDATE", n.pubDate);
                    values.put("POSITION", position++);
                    // A row with the same TAG and ID is replaced, which updates its data and its
                    // position.
                    db.insertWithOnConflict("ARTICLES", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        db.close();
    }

    public ArrayList<News> selectNews(Tag tag, int order, int newsId, int count, boolean edito) throws SQLException {
        ArrayList<News> flow = new ArrayList<News>();
        String selection = "TAG=?";
        String[] selectionArgs = new String[] { "" + tag.id };
        if (newsId != 0) {
            // With a newsId, paging continues past it: ids above it for RSS tags, below it
            // otherwise, matching the ascending or descending id order chosen below.
            selection += " AND ID" + (tag.isRSS() ? ">" : "<") + "?";
            selectionArgs = new String[] { "" + tag.id, "" + newsId };
        }
        if (edito)
            selection += " AND EDITO<>0";
        String orderBy, limit = null;
        // Order 1 sorts by id, and any other order uses the stored POSITION.
        orderBy = order == 1 ? "ID" + (tag.isRSS() ? " ASC" : " DESC") : "POSITION ASC";
        // A count of -1 means no limit.
        if (count != -1)
            limit = "" + count;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("ARTICLES", new String[] { "DATA" }, selection, selectionArgs, null, null, orderBy, limit);
        if (c.moveToFirst()) {
            do {
                try {
                    String data = c.getString(0);
                    News news = unserialize(data);
                    flow.add(news);
                } catch (Exception e) {
                    Log.e(e);
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return flow;
    }

    public News selectNews(Tag tag, int newsId) throws SQLException {
        News news = null;
        String selection = "ID=?";
        String[] selectionArgs = new String[] { "" + newsId };
        if (tag != null) {
            selection = "TAG=? AND " + selection;
            selectionArgs = new String[] { "" + tag.id, "" + newsId };
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("ARTICLES", new String[] { "DATA" }, selection, selectionArgs, null, null, null, null);
        if (c.moveToFirst()) {
            try {
                String data = c.getString(0);
                news = unserialize(data);
            } catch (Exception e) {
                Log.e(e);
            }
        }
        c.close();
        db.close();
        return news;
    }

    public void deleteNews(Tag tag, int count) throws SQLException {
        SQLiteDatabase db = getWritableDatabase();
        // Example: with count 100 and 130 rows for the tag, the 100 ids with the latest PUBDATE go
        // into args after the tag id, and the other 30 rows are deleted.
        if (count != 0) {
            // keep only the most recent news of the tag
            String[] args = new String[count + 1];
            int i = 0;
            args[i++] = "" + tag.id;
            Cursor c = db.query("ARTICLES", new String[] { "ID" }, "TAG=?", new String[] { "" + tag.id }, null, null, "PUBDATE DESC", "" + count);
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(0);
                    args[i++] = "" + id;
                } while (c.moveToNext());
            }
            c.close();
            // Builds one placeholder per kept id. i - 1 leaves out the tag id in args[0], and
            // copyOf trims args to the filled slots.
            String inc = TextUtils.join(",", Collections.nCopies(i - 1, "?"));
            db.delete("ARTICLES", "TAG=? AND ID NOT IN (" + inc + ")", Arrays.copyOf(args, i));
        } else
            db.delete("ARTICLES", "TAG=?", new String[] { "" + tag.id });
        db.close();
    }

    public void deleteNews(long timestamp) throws SQLException {
        SQLiteDatabase db = getWritableDatabase();
        // A timestamp of 0 deletes every row.
        if (timestamp != 0)
            db.delete("ARTICLES", "PUBDATE<?", new String[] { "" + timestamp });
        else
            db.delete("ARTICLES", null, null);
        db.close();
    }

}
