/*
 * A feed entry tied to its module by ModuleId, with IsAllowDelete true when the key is absent.
 */
package com.appyet.metadata;

/** A feed of a module in the metadata. */
public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Link;
    public String Title;
    public String FeedType;
    public boolean IsAllowDelete = true;
}
