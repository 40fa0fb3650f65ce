/*
 * Holds one feed row together with the articles a fetch returned for it. SyncManager picks a
 * fetcher from feedType and saves imageLink when it is set; on success it passes every FeedItem in
 * feedItems through processing and storage. The getters and setters hold no logic, so callers must
 * keep feedId, moduleId and the items consistent.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

/** A feed of a module: a row of the Feed table, plus the articles a fetch returned. */
public class Feed {
    /**
     * Chooses the fetcher in SyncManager.syncFeed. ATOM and RDF each get their own fetcher, while
     * RSS and a null type both fall through to the RSS fetcher.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String link;
    private String title;
    private String imageLink;
    private String favIcon;
    private FeedTypeEnum feedType;
    private boolean isModuleImageDefault;
    /**
     * No method here changes isModuleImageDefault or the two show flags, so a new Feed reads false
     * and true, true from them.
     */
    private boolean isShowPublisher = true;
    private boolean isShowPubDate = true;
    /**
     * The list starts empty rather than null, so syncFeed can loop over it even when a fetch added
     * nothing. getFeedItems hands out the live list, which processFeedItems sorts in place, and
     * setFeedItems replaces the list object itself.
     */
    private List<FeedItem> feedItems = new ArrayList<>();

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getFavIcon() { return favIcon; }
    public void setFavIcon(String favIcon) { this.favIcon = favIcon; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public boolean getIsModuleImageDefault() { return isModuleImageDefault; }
    public boolean getIsShowPublisher() { return isShowPublisher; }
    public boolean getIsShowPubDate() { return isShowPubDate; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
