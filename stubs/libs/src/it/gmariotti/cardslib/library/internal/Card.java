// Stand-in for cardslib (it.gmariotti.cardslib, not served on Maven Central): the members the app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/** A card: an optional header and content views built by the card view. */
public class Card extends BaseCard {
    protected CardHeader mCardHeader;

    public Card(Context context) {
        super(context);
    }

    public void addCardHeader(CardHeader header) {
        mCardHeader = header;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    /** The views under the header; a plain card has none. */
    public View buildContentView(ViewGroup parent) {
        return null;
    }
}
