/*
 * Lets a ListView report its gestures and scroll position to ObservableScrollViewCallbacks through
 * its own ScrollTracker. Every touch reaches the tracker before normal dispatch, and every scroll
 * change passes the new vertical offset. Callbacks set through setScrollViewCallbacks go straight
 * to the tracker.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/** A ListView that reports its scrolling to ObservableScrollViewCallbacks. */
public class ObservableListView extends ListView {
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.setCallbacks(callbacks);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tracker.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The tracker stores this computed offset and compares it with the one saved at the last
        // down event.
        tracker.onScrolled(computeVerticalScrollOffset());
    }
}
