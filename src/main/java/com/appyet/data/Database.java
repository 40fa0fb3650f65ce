/*
 * Keeps modules, feeds and articles in one SQLite file. Startup seeds modules and feeds from the
 * metadata. Fetchers add articles through insertFeedItemIfNew, which skips ones already stored.
 * Lists read pages through selectItems, whose filter and order follow the hide-read and sort
 * settings, read from the ApplicationContext on every query. Deleting an article only sets
 * IsDeleted, so the row still blocks the same article from being stored again; cleanUp removes
 * rows outright. The context passed in must be the ApplicationContext, because visible and order
 * cast it.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.feeditem.model.FeedGroup;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The app's SQLite database: tables Module, Feed and FeedItem, seeded from the metadata. */
public class Database extends SQLiteOpenHelper {
    public static final String NAME = "appyet.db";

    /** Columns a FeedItem row is read from. */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, Snippet, Author,"
            + " PubDate, Thumbnail, Thumbnail1, Thumbnail2, ThumbnailMD5, EnclosureLink, EnclosureType, EnclosureLength,"
            + " EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted, ArticleStatus";

    /**
     * Kept so that visible and order can reach the ApplicationContext's settings.
     */
    private final Context context;

    public Database(Context context) {
        // Schema version 1 with no cursor factory; the helper opens or creates the file on the
        // first get*Database call.
        super(context, NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not exist. ModuleId has no AUTOINCREMENT, so the
        // metadata ids that seed supplies are stored as given.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT,"
                + " Layout TEXT, JsonData TEXT, IsSubscribed INTEGER DEFAULT 1, SortOrder INTEGER)");
        // FeedId is generated here, so feeds are matched to the metadata by Guid instead.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT,"
                + " Link TEXT, Title TEXT, FeedType TEXT, ImageLink TEXT, FavIcon TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER,"
                + " Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Snippet TEXT, Author TEXT, PubDate INTEGER,"
                + " Thumbnail TEXT, Thumbnail1 TEXT, Thumbnail2 TEXT, ThumbnailMD5 TEXT, EnclosureLink TEXT,"
                + " EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                + " IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0, ArticleStatus TEXT)");
        // Serves the FeedId filter used by article lookups and by the stored-article check.
        db.execSQL("CREATE INDEX FeedItemFeedGuid ON FeedItem (FeedId, Guid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts the metadata's modules and feeds that are not stored yet. */
    public void seed(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the seed all-or-nothing: an exception before
        // setTransactionSuccessful rolls back every insert.
        db.beginTransaction();
        try {
            // SortOrder follows the metadata's list order (0, 1, 2, …). Modules already stored
            // keep their earlier order because their insert is ignored.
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
                // CONFLICT_IGNORE on the ModuleId primary key skips existing modules, so their
                // name, layout and data are not refreshed from the metadata.
                db.insertWithOnConflict("Module", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                // Feeds have no unique column, so existence is checked by Guid first. A found feed
                // is skipped even if the metadata now gives it another ModuleId.
                try (Cursor c = db.rawQuery("SELECT FeedId FROM Feed WHERE Guid = ?", new String[]{f.Guid})) {
                    if (c.moveToFirst()) continue;
                }
                ContentValues v = new ContentValues();
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Link", f.Link);
                v.put("Title", f.Title);
                v.put("FeedType", f.FeedType);
                // ImageLink and FavIcon start as NULL; setFeedImageLink fills ImageLink later.
                db.insert("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when the transaction was marked successful and rolls
            // back otherwise.
            db.endTransaction();
        }
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module WHERE IsSubscribed = 1 ORDER BY SortOrder", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)})) {
            // Returns null when no module has that id.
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

    public List<Feed> getFeeds() {
        return queryFeeds("SELECT FeedId, ModuleId, Guid, Link, Title, FeedType, ImageLink, FavIcon FROM Feed ORDER BY FeedId", null);
    }

    public List<Feed> getFeedsByModule(Long moduleId) {
        return queryFeeds("SELECT FeedId, ModuleId, Guid, Link, Title, FeedType, ImageLink, FavIcon FROM Feed WHERE ModuleId = ? ORDER BY FeedId",
                new String[]{String.valueOf(moduleId)});
    }

    private List<Feed> queryFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(0));
                f.setModuleId(c.getLong(1));
                f.setGuid(c.getString(2));
                f.setLink(c.getString(3));
                f.setTitle(c.getString(4));
                // A NULL FeedType reads as RSS. Any other text must match a FeedTypeEnum constant
                // exactly, or valueOf throws.
                f.setFeedType(c.isNull(5) ? Feed.FeedTypeEnum.RSS : Feed.FeedTypeEnum.valueOf(c.getString(5)));
                f.setImageLink(c.getString(6));
                f.setFavIcon(c.getString(7));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /** The channel image a fetch found (the lists' fallback thumbnail). */
    public void setFeedImageLink(Long feedId, String imageLink) {
        update("UPDATE Feed SET ImageLink = ? WHERE FeedId = ?", imageLink, feedId);
    }

    /** The rows a list shows: not deleted, and not read while read articles are hidden. */
    private String visible() {
        // The setting is re-read on every query, so toggling HideRead takes effect on the next
        // page load.
        boolean hideRead = ((ApplicationContext) context).settings.isHideRead();
        return hideRead ? "IsDeleted = 0 AND IsRead = 0" : "IsDeleted = 0";
    }

    private String order() {
        boolean oldestFirst = ((ApplicationContext) context).settings.getSortArticleBy() == 1;
        // FeedItemId breaks PubDate ties, so LIMIT/OFFSET pages follow a stable order. SQLite
        // sorts NULL PubDates first in ascending order and last in descending order.
        return oldestFirst ? " ORDER BY PubDate ASC, FeedItemId ASC" : " ORDER BY PubDate DESC, FeedItemId DESC";
    }

    private List<FeedItem> selectItems(String where, List<String> args, long limit, long offset) {
        // The caller's list is copied, and limit and offset are appended after the where arguments
        // to match the trailing placeholders. For example, limit 20 with offset 40 returns rows 41
        // to 60 of the ordering.
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        // where is pasted into the SQL text, so its ? placeholders must line up, in order, with
        // args.
        return queryFeedItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE " + where + order() + " LIMIT ? OFFSET ?",
                all.toArray(new String[0]));
    }

    public List<FeedItem> getFeedItems(long limit, long offset) {
        return selectItems(visible(), new ArrayList<>(), limit, offset);
    }

    /** Items matching {@code where} whose ids are among the tracked downloads. */
    public List<FeedItem> getFeedItemsByDownloads(String where, List<Long> feedItemIds, long limit, long offset) {
        // No tracked ids means no rows, returned without running a query.
        if (feedItemIds == null || feedItemIds.isEmpty()) return new ArrayList<>();
        List<String> args = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (Long id : feedItemIds) {
            // Builds one placeholder per id, so three ids give "?,?,?". where is wrapped in
            // parentheses so that an OR inside it cannot escape the AND.
            in.append(in.length() == 0 ? "?" : ",?");
            args.add(String.valueOf(id));
        }
        return selectItems("(" + where + ") AND FeedItemId IN (" + in + ")", args, limit, offset);
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(moduleId));
        return selectItems(visible() + " AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args, limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The term is wrapped in % for a substring match, and any % or _ inside the term also act
        // as wildcards. This search skips only deleted rows and does not apply the hide-read
        // setting.
        String like = "%" + term + "%";
        args.add(like);
        args.add(like);
        return selectItems("IsDeleted = 0 AND (Title LIKE ? OR Description LIKE ?)", args, limit, offset);
    }

    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroup group, long limit, long offset) {
        List<String> args = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        // Placeholders are built the same way as for downloads, one per feed id in the group.
        for (Long id : group.feedIds) {
            in.append(in.length() == 0 ? "?" : ",?");
            args.add(String.valueOf(id));
        }
        return selectItems(visible() + " AND FeedId IN (" + in + ")", args, limit, offset);
    }

    /** The stored rows of the given items (null entries and preview items with negative ids are skipped). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<FeedItem> result = new ArrayList<>();
        if (items == null) return result;
        for (FeedItem item : new ArrayList<>(items)) {
            // Each remaining item costs one query. Rows gone from the table are dropped from the
            // result, while rows flagged as deleted are still returned.
            if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;
            FeedItem stored = getFeedItem(item.getFeedItemId());
            if (stored != null) result.add(stored);
        }
        return result;
    }

    public FeedItem getFeedItem(Long feedItemId) {
        List<FeedItem> rows = queryFeedItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId = ?",
                new String[]{String.valueOf(feedItemId)});
        // Returns null when no row matches.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs a query over the FeedItem table (the metadata's FeedQuery SQL selects * from it). */
    public List<FeedItem> queryFeedItems(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<>();
        // The caller supplies the SQL, and every column that readFeedItem asks for must be in its
        // result.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                items.add(readFeedItem(c));
            }
        }
        return items;
    }

    private static FeedItem readFeedItem(Cursor c) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
        Feed feed = new Feed();
        // Only the feed id is set on the attached Feed; its other fields stay empty.
        feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
        item.setFeed(feed);
        item.setGuid(text(c, "Guid"));
        item.setTitle(text(c, "Title"));
        item.setLink(text(c, "Link"));
        item.setDescription(text(c, "Description"));
        item.setSnippet(text(c, "Snippet"));
        item.setAuthor(text(c, "Author"));
        int column = c.getColumnIndexOrThrow("PubDate");
        // PubDate holds epoch milliseconds, as insertFeedItemIfNew writes them with getTime().
        // NULL stays null rather than turning into the epoch.
        item.setPubDate(c.isNull(column) ? null : new Date(c.getLong(column)));
        item.setThumbnail(text(c, "Thumbnail"));
        item.setThumbnail1(text(c, "Thumbnail1"));
        item.setThumbnail2(text(c, "Thumbnail2"));
        item.setThumbnailMD5(text(c, "ThumbnailMD5"));
        item.setEnclosureLink(text(c, "EnclosureLink"));
        item.setEnclosureType(text(c, "EnclosureType"));
        column = c.getColumnIndexOrThrow("EnclosureLength");
        // Numeric columns are checked for NULL first, so a missing value stays null instead of
        // being read as a number.
        item.setEnclosureLength(c.isNull(column) ? null : c.getLong(column));
        column = c.getColumnIndexOrThrow("EnclosureDuration");
        item.setEnclosureDuration(c.isNull(column) ? null : c.getInt(column));
        column = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
        item.setEnclosureCurrentPosition(c.isNull(column) ? null : c.getInt(column));
        // Flags are stored as 0 or 1, and any non-zero value reads as true.
        item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
        item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
        item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
        String status = text(c, "ArticleStatus");
        // A NULL status, as insertFeedItemIfNew leaves it, maps to None. Other text must name an
        // ArticleStatusEnum constant, or valueOf throws.
        item.setArticleStatus(status == null ? FeedItem.ArticleStatusEnum.None : FeedItem.ArticleStatusEnum.valueOf(status));
        return item;
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /** True when the feed already holds an article with this guid or link (deleted ones included). */
    public boolean isFeedItemStored(Long feedId, String guid, String link) {
        // Either a matching guid or a matching link within the same feed counts as stored, so an
        // article whose guid changed but whose link did not is still found.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM FeedItem WHERE FeedId = ? AND (Guid = ? OR Link = ?) LIMIT 1",
                new String[]{String.valueOf(feedId), String.valueOf(guid), String.valueOf(link)})) {
            return c.moveToFirst();
        }
    }

    /** Stores a fetched article unless its feed already holds it; returns whether it was stored. */
    public synchronized boolean insertFeedItemIfNew(FeedItem item) {
        Long feedId = item.getFeed().getFeedId();
        if (isFeedItemStored(feedId, item.getGuid(), item.getLink())) return false;
        ContentValues v = new ContentValues();
        v.put("FeedId", feedId);
        v.put("Guid", item.getGuid());
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        v.put("Description", item.getDescription());
        v.put("Snippet", item.getSnippet());
        v.put("Author", item.getAuthor());
        v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        v.put("Thumbnail", item.getThumbnail());
        v.put("Thumbnail1", item.getThumbnail1());
        v.put("Thumbnail2", item.getThumbnail2());
        v.put("ThumbnailMD5", item.getThumbnailMD5());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("EnclosureLength", item.getEnclosureLength());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        // insert returns the new row id, or -1 when the insert fails, and that value is written
        // back to the item. Read, star, deleted and ArticleStatus are not written, so they keep
        // their column defaults.
        item.setFeedItemId(getWritableDatabase().insert("FeedItem", null, v));
        return true;
    }

    private void update(String sql, Object... args) {
        // Values are bound as execSQL arguments rather than concatenated; callers pass booleans as
        // 1 or 0.
        getWritableDatabase().execSQL(sql, args);
    }

    public void setFeedItemStar(Long feedItemId, boolean star) {
        update("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", star ? 1 : 0, feedItemId);
    }

    public void setFeedItemRead(FeedItem item, boolean read) {
        update("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", read ? 1 : 0, item.getFeedItemId());
    }

    public void setEnclosureCurrentPosition(Long feedItemId, Integer position) {
        update("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", position, feedItemId);
    }

    public void setFeedItemDeleted(FeedItem item, boolean deleted) {
        update("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", deleted ? 1 : 0, item.getFeedItemId());
    }

    /** Sets the deleted flag of every (non-null) item; returns how many rows changed. */
    public int setFeedItemsDeleted(List<FeedItem> items, boolean deleted) {
        // Runs in one transaction, and count sums the rows that db.update reports. For example,
        // three items, one of whose ids no longer exists, give 2.
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("IsDeleted", deleted ? 1 : 0);
            for (FeedItem item : items) {
                if (item == null || item.getFeedItemId() == null) continue;
                count += db.update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Marks read every article of the module's feeds (a FeedGroup module: of the feeds its JSON names). */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // A FeedGroup module's feeds are named in its JsonData rather than linked by ModuleId,
            // so they are marked one feed at a time. For example, a group listing feeds 3 and 5
            // runs two updates.
            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
            if (group != null && group.feedIds != null) {
                for (Long feedId : group.feedIds) {
                    update("UPDATE FeedItem SET IsRead = 1 WHERE FeedId = ?", feedId);
                }
            }
            // Returning here keeps FeedGroup modules from also running the ModuleId update below,
            // even when their JSON names no feeds.
            return;
        }
        update("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", moduleId);
    }

    /** Marks read the rows that a metadata FeedQuery (a SELECT over FeedItem) returns. */
    public void markReadByQuery(String sql) {
        // The wrapped query must return a FeedItemId column; every row it returns is marked read
        // through the IN subquery.
        update("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId IN (SELECT FeedItemId FROM (" + sql + "))");
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        // Issues one UPDATE per item, outside any transaction.
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) setFeedItemRead(item, true);
        }
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        // Unsubscribing hides the module from getModules, but its articles stay until cleanUp
        // runs.
        update("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", subscribed ? 1 : 0, moduleId);
    }

    /** Stores the layout the layout chooser picked for the module (the lists re-read modules on reload). */
    public void setModuleLayout(Long moduleId, String layout) {
        update("UPDATE Module SET Layout = ? WHERE ModuleId = ?", layout, moduleId);
    }

    /** Drops the articles of unsubscribed modules' feeds. */
    public void cleanUp() {
        // Deletes rows outright, unlike setFeedItemDeleted; the feed and module rows themselves
        // are kept.
        update("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN"
                + " (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
    }
}
