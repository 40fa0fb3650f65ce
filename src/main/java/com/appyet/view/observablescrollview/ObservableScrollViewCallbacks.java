/*
 * Receives offsets flagged for first scroll and finger-down state, plus the start and end of each
 * gesture, from ScrollTracker.
 */
package com.appyet.view.observablescrollview;

/** Receives the scroll events of an observable list. */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
