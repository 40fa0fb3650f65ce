/*
 * Compares two article lists for DiffUtil: articles are matched by FeedItemId, and whether a
 * matched article changed is left to FeedItem.compare with the app context.
 */
package app.feed.adapter;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;

/** Diff of two article lists; null entries (header, ad rows) match null entries at the same place. */
public class FeedItemDiffCallback extends ListDiffCallback<FeedItem> {
    private final ApplicationContext context;

    public FeedItemDiffCallback(ApplicationContext context, List<FeedItem> newItems, List<FeedItem> oldItems) {
        super(newItems, oldItems);
        this.context = context;
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        FeedItem oldItem = oldItems.get(oldPosition);
        FeedItem newItem = newItems.get(newPosition);
        // Null rows have no id, so a null matches only a null at the same index; moving a header
        // or ad slot counts as removing it and adding it again.
        if (oldItem == null || newItem == null) return oldItem == newItem && oldPosition == newPosition;
        // An article with a null id never matches any row, not even the same object.
        return oldItem.getFeedItemId() != null && oldItem.getFeedItemId().equals(newItem.getFeedItemId());
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        FeedItem oldItem = oldItems.get(oldPosition);
        FeedItem newItem = newItems.get(newPosition);
        // Two nulls count as unchanged; a null facing an article never does.
        return oldItem == null ? newItem == null : newItem != null && newItem.compare(oldItem, context);
    }
}
