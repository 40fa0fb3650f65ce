/*
 * Ties an SQL query to a module Id, and FeedCache pages that query with LIMIT and OFFSET.
 */
package com.appyet.metadata;

/** The article query of a FeedQuery module in the metadata. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
