/*
 * Plain row holder for the local media list, where type 0 marks a folder header and any other
 * value a media file.
 */
package com.appyet.entity.mediastore;

/** A row of the local media list: a folder header (type 0) or a media file. */
public class MediaStoreItem {
    public int type;
    public String name;
    /** Length in seconds; null when unknown. */
    public Integer duration;
    public String path;
    public String thumbnailUrl;
}
