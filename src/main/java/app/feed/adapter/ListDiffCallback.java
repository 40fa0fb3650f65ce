/*
 * Stores the two lists for its subclasses and answers DiffUtil's size questions from them;
 * subclasses supply only the row comparisons.
 */
package app.feed.adapter;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/** The diff callbacks' common part: the two lists, taken as (new, old). */
public abstract class ListDiffCallback<T> extends DiffUtil.Callback {
    /**
     * The constructor takes (new, old), the reverse of DiffUtil's (old, new) position order, so
     * subclasses read oldItems with the first position.
     */
    protected final List<T> newItems;
    protected final List<T> oldItems;

    protected ListDiffCallback(List<T> newItems, List<T> oldItems) {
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
}
