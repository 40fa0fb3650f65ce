// Stand-in for cardslib (it.gmariotti.cardslib, not served on Maven Central): the members the app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/** A card header drawn from its own layout. */
public class CardHeader extends BaseCard {
    protected int mInnerLayout;

    public CardHeader(Context context, int innerLayout) {
        super(context);
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }
}
