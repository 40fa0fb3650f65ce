/*
 * Diffs the Home rows that HomeSection.rows builds. Identity is type plus title, so a card and a
 * group row with the same title stay apart, and the header and search rows, whose titles are null,
 * match their counterparts.
 */
package app.feed.adapter;

import app.feed.HomeSection;

import java.util.List;
import java.util.Objects;

/** Diff of the home rows: the same row kind and title is the same row. Takes (new, old). */
public class ItemsUpdate extends ListDiffCallback<HomeSection.HomeItem> {

    public ItemsUpdate(List<HomeSection.HomeItem> newItems, List<HomeSection.HomeItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeSection.HomeItem o = oldItems.get(oldPosition);
        HomeSection.HomeItem n = newItems.get(newPosition);
        return Objects.equals(o.type, n.type) && Objects.equals(o.title, n.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeSection.HomeItem o = oldItems.get(oldPosition);
        HomeSection.HomeItem n = newItems.get(newPosition);
        // Selection, badge, module type and image links decide whether a matched card is redrawn.
        return o.selected == n.selected && Objects.equals(o.badgeText, n.badgeText)
                && Objects.equals(o.subtitle, n.subtitle) && Objects.equals(o.imageUrls, n.imageUrls);
    }
}
