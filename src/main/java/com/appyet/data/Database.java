package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.List;

/** The app's SQLite database: tables Module, Feed and FeedItem, seeded from the metadata. */
public class Database extends SQLiteOpenHelper {
    public static final String NAME = "appyet.db";

    public Database(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT,"
                + " Layout TEXT, JsonData TEXT, IsSubscribed INTEGER DEFAULT 1, SortOrder INTEGER)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT,"
                + " Link TEXT, Title TEXT, FeedType TEXT, ImageLink TEXT, FavIcon TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER,"
                + " Title TEXT, Link TEXT, PubDate INTEGER, EnclosureLink TEXT, IsDeleted INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts the metadata's modules and feeds that are not stored yet. */
    public void seed(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int order = 0;
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", m.Id);
                v.put("Guid", m.Guid);
                v.put("Name", m.Name);
                v.put("Type", m.Type);
                v.put("Layout", m.Layout);
                v.put("JsonData", m.JsonData);
                v.put("SortOrder", order++);
                db.insertWithOnConflict("Module", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                try (Cursor c = db.rawQuery("SELECT FeedId FROM Feed WHERE Guid = ?", new String[]{f.Guid})) {
                    if (c.moveToFirst()) continue;
                }
                ContentValues v = new ContentValues();
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Link", f.Link);
                v.put("Title", f.Title);
                v.put("FeedType", f.FeedType);
                db.insert("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module WHERE IsSubscribed = 1 ORDER BY SortOrder", null)) {
            while (c.moveToNext()) modules.add(readModule(c));
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)})) {
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    private static Module readModule(Cursor c) {
        Module m = new Module();
        m.setModuleId(c.getLong(0));
        m.setGuid(c.getString(1));
        m.setName(c.getString(2));
        m.setType(c.getString(3));
        m.setLayout(c.getString(4));
        m.setJsonData(c.getString(5));
        return m;
    }
}
