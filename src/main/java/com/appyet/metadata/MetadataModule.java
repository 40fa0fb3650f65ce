/*
 * A metadata module entry: FeedCache matches its Guid to a Module row and then uses its Id to find
 * the module's SQL.
 */
package com.appyet.metadata;

/** A module (drawer entry) of the metadata. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
