/*
 * Turns a list's touches and vertical offsets into callback calls and keeps the gesture state
 * between them. A down event marks a drag, arms the first-scroll flag and saves the current
 * offset. Each scroll passes its offset with both flags and then clears the first-scroll flag. An
 * up or cancel compares the latest offset with the saved one to give a direction. Offsets are
 * recorded even while no callbacks are set.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Turns a list's touch events and scroll offset into ObservableScrollViewCallbacks calls. */
class ScrollTracker {
    private ObservableScrollViewCallbacks callbacks;
    private int lastScrollY;
    private int startScrollY;
    private boolean dragging;
    private boolean firstScroll;

    void setCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    void onTouch(MotionEvent ev) {
        if (callbacks == null) return;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                firstScroll = true;
                startScrollY = lastScrollY;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                ScrollState state = ScrollState.STOP;
                // For example, offset 0 at the down event and 300 at the up event gives UP; equal
                // offsets give STOP.
                if (lastScrollY > startScrollY) {
                    state = ScrollState.UP;
                } else if (lastScrollY < startScrollY) {
                    state = ScrollState.DOWN;
                }
                callbacks.onUpOrCancelMotionEvent(state);
                break;
            default:
                break;
        }
    }

    void onScrolled(int scrollY) {
        lastScrollY = scrollY;
        if (callbacks == null) return;
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        firstScroll = false;
    }
}
