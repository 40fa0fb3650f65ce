package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import app.main.feed.HomeFeed;

import java.util.List;
import java.util.Objects;

/** Diff of the home feed rows: rows with the same id (or both headers) are the same row. Takes (new, old). */
public class HomeItemDiffCallback extends DiffUtil.Callback {
    private final List<HomeFeed.FeedItem> newItems;
    private final List<HomeFeed.FeedItem> oldItems;

    public HomeItemDiffCallback(List<HomeFeed.FeedItem> newItems, List<HomeFeed.FeedItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeFeed.FeedItem o = oldItems.get(oldPosition), n = newItems.get(newPosition);
        return o.header == n.header && Objects.equals(o.id, n.id);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeFeed.FeedItem o = oldItems.get(oldPosition), n = newItems.get(newPosition);
        return Objects.equals(o.title, n.title) && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.thumbnails, n.thumbnails);
    }
}
