/*
 * Passes both constructors straight to the Material BottomSheetBehavior and changes nothing else.
 * CoordinatorLayout calls the Context and AttributeSet constructor when a layout names the
 * behaviour.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The player bottom sheet's behaviour, declared in the activity layout. */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx() {
    }

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
