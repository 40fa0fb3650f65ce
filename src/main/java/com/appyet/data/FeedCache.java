/*
 * Keeps the feeds the screens last read, both in order and by id, for the screens to share. It
 * also serves paged article lists for FeedQuery modules: it finds the module in the app metadata,
 * looks up that module's SQL and runs it against the database.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The feeds the lists last read, shared by the screens, and the FeedQuery modules' articles. */
public class FeedCache {
    private final ApplicationContext context;

    public List<Feed> feeds = new ArrayList<>();
    /**
     * Hashtable synchronizes each call and rejects null keys and null values.
     */
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public FeedCache(ApplicationContext context) {
        this.context = context;
    }

    /** Runs the metadata query of the FeedQuery module (matched by Guid), one page of it. */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        if (module == null) return new ArrayList<>();
        for (MetadataModule m : context.metadata.MetadataModules) {
            // Modules are matched by Guid, not by the database id, and a metadata entry with no
            // Guid never matches.
            if (m.Guid == null || !m.Guid.equals(module.getGuid())) continue;
            for (MetadataModuleFeedSql sql : context.metadata.MetadataModuleFeedSqls) {
                // The first query whose ModuleId equals the metadata Id is used, and any later
                // query for the same module is ignored.
                if (sql.ModuleId == m.Id) {
                    // The stored query is wrapped as a subquery so that paging applies to its
                    // whole result, with only limit and offset bound as parameters. For example,
                    // limit 20 with offset 40 returns rows 41 to 60.
                    return context.database.queryFeedItems("SELECT * FROM (" + sql.Query + ") LIMIT ? OFFSET ?",
                            new String[]{String.valueOf(limit), String.valueOf(offset)});
                }
            }
        }
        // When no module or query matches, the result is an empty list, the same as for a null
        // module.
        return new ArrayList<>();
    }
}
