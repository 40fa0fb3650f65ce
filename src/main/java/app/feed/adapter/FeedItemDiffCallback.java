package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;

/** Diff of two article lists; null entries (header, ad rows) match null entries at the same place. */
public class FeedItemDiffCallback extends DiffUtil.Callback {
    private final ApplicationContext context;
    private final List<FeedItem> newItems;
    private final List<FeedItem> oldItems;

    public FeedItemDiffCallback(ApplicationContext context, List<FeedItem> newItems, List<FeedItem> oldItems) {
        this.context = context;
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
        FeedItem oldItem = oldItems.get(oldPosition);
        FeedItem newItem = newItems.get(newPosition);
        if (oldItem == null || newItem == null) return oldItem == newItem && oldPosition == newPosition;
        return oldItem.getFeedItemId() != null && oldItem.getFeedItemId().equals(newItem.getFeedItemId());
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        FeedItem oldItem = oldItems.get(oldPosition);
        FeedItem newItem = newItems.get(newPosition);
        return oldItem == null ? newItem == null : newItem != null && newItem.compare(oldItem, context);
    }
}
