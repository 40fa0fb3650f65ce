/*
 * Routes row clicks and long clicks of a RecyclerView to two optional listeners. The helper stores
 * itself as a tag on the RecyclerView, so addTo returns the one helper already attached instead of
 * adding another. It installs the same two handlers on every child as that child is attached. Each
 * handler resolves the row's adapter position only at click time.
 */
package app.feeditem.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.scifi.movies.spedjsulyjcjupw.R;

/** Click and long-click listeners for the rows of a RecyclerView; one helper per RecyclerView. */
public class ItemClickHelper {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * A click is ignored when no listener is set or the row currently has no adapter position.
     */
    private final View.OnClickListener onClick = v -> {
        int position = recyclerView.getChildAdapterPosition(v);
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClicked(recyclerView, position, v);
        }
    };

    private final View.OnLongClickListener onLongClick = v -> {
        int position = recyclerView.getChildAdapterPosition(v);
        // Returns false when nothing handled the long click, so the view treats it as not
        // consumed.
        return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
    };

    private ItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_helper, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Any click or long-click listener set on the row's root view is replaced here
                // each time the row attaches.
                view.setOnClickListener(onClick);
                view.setOnLongClickListener(onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The helper attached to this RecyclerView, attaching one first if there is none. */
    public static ItemClickHelper addTo(RecyclerView view) {
        ItemClickHelper helper = (ItemClickHelper) view.getTag(R.id.item_click_helper);
        return helper != null ? helper : new ItemClickHelper(view);
    }

    public ItemClickHelper setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
