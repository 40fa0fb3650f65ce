// Stand-in for cardslib (it.gmariotti.cardslib, not served on Maven Central): the members the app calls.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/** Shows a card: its header layout, filled by the header, then the card's content. */
public class CardViewNative extends LinearLayout {
    protected Card mCard;

    public CardViewNative(Context context) {
        this(context, null);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain vertical LinearLayout with no card background, corners or elevation, while
        // cardslib's CardViewNative is a CardView.
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        if (card == null) return;
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View headerView = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), this, false);
            header.setupInnerViewElements(this, headerView);
            addView(headerView);
        }
        View content = card.buildContentView(this);
        if (content != null) addView(content);
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
