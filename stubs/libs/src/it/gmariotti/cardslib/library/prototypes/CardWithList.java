// Stand-in for cardslib (it.gmariotti.cardslib, not served on Maven Central): the members the app calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/** A card whose content is a list of rows, each inflated from getChildLayoutId(). */
public abstract class CardWithList extends Card {
    protected List<ListObject> mList = new ArrayList<>();

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        CardHeader header = initCardHeader();
        if (header != null) addCardHeader(header);
        initCard();
        List<ListObject> children = initChildren();
        mList = children != null ? children : new ArrayList<ListObject>();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    @Override
    public View buildContentView(ViewGroup parent) {
        final LinearListView list = new LinearListView(parent.getContext());
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        for (int i = 0; i < mList.size(); i++) {
            final int position = i;
            final ListObject object = mList.get(i);
            View row = setupChildView(i, object, inflater.inflate(getChildLayoutId(), list, false), list);
            row.setOnClickListener(v -> {
                if (object.getOnItemClickListener() != null) {
                    object.getOnItemClickListener().onItemClick(list, v, position, object);
                }
            });
            list.addView(row);
        }
        return list;
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();

        void setOnItemClickListener(OnItemClickListener listener);
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected OnItemClickListener mOnItemClickListener;

        /**
         * The parent card is dropped; cardslib keeps it on the object.
         */
        public DefaultListObject(Card parentCard) {
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }

        @Override
        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }
    }
}
