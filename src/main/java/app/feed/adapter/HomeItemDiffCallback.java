/*
 * Diffs the home feed rows for DiffUtil. Rows are the same when their header values are == and
 * their ids are equal. A matched row whose title, badge or thumbnails differ is redrawn in place.
 */
package app.feed.adapter;

import app.main.feed.HomeFeed;

import java.util.List;
import java.util.Objects;

/** Diff of the home feed rows: rows with the same id (or both headers) are the same row. Takes (new, old). */
public class HomeItemDiffCallback extends ListDiffCallback<HomeFeed.FeedItem> {

    public HomeItemDiffCallback(List<HomeFeed.FeedItem> newItems, List<HomeFeed.FeedItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeFeed.FeedItem o = oldItems.get(oldPosition);
        HomeFeed.FeedItem n = newItems.get(newPosition);
        // Two rows with null ids still match when their header values agree, since Objects.equals
        // treats two nulls as equal.
        return o.header == n.header && Objects.equals(o.id, n.id);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeFeed.FeedItem o = oldItems.get(oldPosition);
        HomeFeed.FeedItem n = newItems.get(newPosition);
        return Objects.equals(o.title, n.title) && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.thumbnails, n.thumbnails);
    }
}
