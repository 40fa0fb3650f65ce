// Stand-in for cardslib (it.gmariotti.cardslib, not served on Maven Central): the members the app calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A vertical, non-scrolling list of row views. */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        this(context, null);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
