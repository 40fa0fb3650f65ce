/*
 * Models one article row plus player and download state that is not part of the row. SyncManager
 * fills in the feed link, snippet, thumbnails and enclosure type after a fetch. compare and
 * applyChange let a caller detect and copy the changeable columns from a freshly read row.
 * Collection identity rests only on feedItemId, so two unsaved items never count as equal.
 * MediaManager resets DownloadState to -2 after changing a download so that its state is looked up
 * again.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article: a row of the FeedItem table. Two items are equal when their ids are. */
public class FeedItem {
    /**
     * compare and applyChange treat this status as one of the fields a stored row can change.
     */
    public enum ArticleStatusEnum { None, DownloadPending, DownloadCompleted }

    public enum FlagEnum { None }

    /** -2: not looked up yet, -1: no download, otherwise the ExoPlayer Download.state. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    /**
     * SyncManager.processFeedItem sets this to the Feed being synced, so every fetched item points
     * back to the feed whose list holds it.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String snippet;
    private String author;
    private Date pubDate;
    private String thumbnail;
    private String thumbnail1;
    private String thumbnail2;
    /**
     * When this is still null, SyncManager fills it with the 32-digit lowercase hex MD5 of
     * thumbnail. It keeps that first value even if applyChange later replaces thumbnail.
     */
    private String thumbnailMD5;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    /**
     * Both enclosure times are in seconds, as the setter parameters name them. They are boxed, so
     * null is allowed, and compare treats two nulls as equal.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private ArticleStatusEnum articleStatus = ArticleStatusEnum.None;
    /**
     * flag has a setter but no getter, and it takes no part in compare, applyChange or equals.
     */
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getThumbnail1() { return thumbnail1; }
    public void setThumbnail1(String thumbnail1) { this.thumbnail1 = thumbnail1; }
    public String getThumbnail2() { return thumbnail2; }
    public void setThumbnail2(String thumbnail2) { this.thumbnail2 = thumbnail2; }
    public String getThumbnailMD5() { return thumbnailMD5; }
    public void setThumbnailMD5(String thumbnailMD5) { this.thumbnailMD5 = thumbnailMD5; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Long getEnclosureLength() { return enclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { this.enclosureLength = enclosureLength; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer seconds) { this.enclosureDuration = seconds; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer seconds) { this.enclosureCurrentPosition = seconds; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public ArticleStatusEnum getArticleStatus() { return articleStatus; }
    public void setArticleStatus(ArticleStatusEnum articleStatus) { this.articleStatus = articleStatus; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The download key of the enclosure (the same value as the enclosure link). */
    public String getMediaUrl() { return enclosureLink; }

    /** True when the stored row {@code other} shows no change against this item. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Only the nine fields that applyChange copies are checked, so the two methods must list
        // the same fields. A field that is compared but not copied would report a change forever,
        // and one that is copied but not compared would never be noticed. Strings and boxed
        // numbers go through Objects.equals, so null equals null, and a null other counts as a
        // change.
        return other != null
                && isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && articleStatus == other.articleStatus
                && Objects.equals(title, other.title) && Objects.equals(snippet, other.snippet)
                && Objects.equals(thumbnail, other.thumbnail)
                && Objects.equals(enclosureDuration, other.enclosureDuration)
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Copies the fields that can change on a stored row from {@code other}. */
    public void applyChange(FeedItem other) {
        // other must not be null, since it is read without a check. feedItemId, feed, guid, link,
        // description, author, pubDate, thumbnail1, thumbnail2, thumbnailMD5 and the enclosure
        // link, type and length all keep their current values.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        articleStatus = other.articleStatus;
        title = other.title;
        snippet = other.snippet;
        thumbnail = other.thumbnail;
        enclosureDuration = other.enclosureDuration;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeedItem)) return false;
        // An item without an id equals only itself, even when compared with another id-less item.
        // Two instances with the same id are equal whatever their other fields hold, so a list
        // lookup matches a refreshed copy of the same row.
        return feedItemId != null && feedItemId.equals(((FeedItem) o).feedItemId);
    }

    @Override
    public int hashCode() {
        // Every id-less item hashes to 0, which stays consistent with equals because such items
        // are equal only to themselves.
        return feedItemId == null ? 0 : feedItemId.hashCode();
    }
}
