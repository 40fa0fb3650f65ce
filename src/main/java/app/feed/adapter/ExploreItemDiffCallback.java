/*
 * Tells DiffUtil how the explore rows changed. A row keeps its identity through its type and
 * title, so a renamed row counts as removed and added. A change in selection, badge or thumbnails
 * only redraws the row in place.
 */
package app.feed.adapter;

import app.main.feed.ExploreHome;

import java.util.List;
import java.util.Objects;

/** Diff of the explore rows: the same row kind and title is the same row. Takes (new, old). */
public class ExploreItemDiffCallback extends ListDiffCallback<ExploreHome.ExploreItem> {

    public ExploreItemDiffCallback(List<ExploreHome.ExploreItem> newItems, List<ExploreHome.ExploreItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // DiffUtil passes the old position first, even though the constructor takes the new list
        // first.
        ExploreHome.ExploreItem o = oldItems.get(oldPosition);
        ExploreHome.ExploreItem n = newItems.get(newPosition);
        return Objects.equals(o.type, n.type) && Objects.equals(o.title, n.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ExploreHome.ExploreItem o = oldItems.get(oldPosition);
        ExploreHome.ExploreItem n = newItems.get(newPosition);
        return o.selected == n.selected && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.thumbnails, n.thumbnails);
    }
}
