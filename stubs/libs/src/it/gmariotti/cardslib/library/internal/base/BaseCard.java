// Stand-in for cardslib (it.gmariotti.cardslib, not served on Maven Central): the members the app calls.
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Base of cards and card headers: a context and a title. */
public abstract class BaseCard {
    protected Context mContext;
    protected String mTitle;

    protected BaseCard(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the views of this part once its layout is inflated. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
