package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import app.main.feed.ExploreHome;

import java.util.List;
import java.util.Objects;

/** Diff of the explore rows: the same row kind and title is the same row. Takes (new, old). */
public class ExploreItemDiffCallback extends DiffUtil.Callback {
    private final List<ExploreHome.ExploreItem> newItems;
    private final List<ExploreHome.ExploreItem> oldItems;

    public ExploreItemDiffCallback(List<ExploreHome.ExploreItem> newItems, List<ExploreHome.ExploreItem> oldItems) {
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
        ExploreHome.ExploreItem o = oldItems.get(oldPosition), n = newItems.get(newPosition);
        return Objects.equals(o.type, n.type) && Objects.equals(o.title, n.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreHome.ExploreItem o = oldItems.get(oldPosition), n = newItems.get(newPosition);
        return o.selected == n.selected && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.thumbnails, n.thumbnails);
    }
}
