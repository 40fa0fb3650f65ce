/*
 * Shows a clear icon as the left or right compound drawable whenever the box has text and hides it
 * when the box is empty. The icon is refreshed on every text change and on every location change.
 * Lifting a finger over the icon area empties the text and then tells the listener, while other
 * touches go to the normal edit handling. The top and bottom drawables are kept as they were.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.scifi.movies.spedjsulyjcjupw.R;

/** An edit box with a clear icon at one side while it has text; a tap on the icon clears it. */
public class ClearableEditText extends AppCompatEditText {
    public enum Location { LEFT, RIGHT }

    public interface Listener {
        void didClearText();
    }

    private Location location = Location.RIGHT;
    private Listener listener;
    private final Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear_text);
        // setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws with the drawable's
        // existing bounds, so the bounds must be set here.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each edit, so the icon appears with the first character and disappears
                // when the last one is deleted.
                updateIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Covers text set from the layout inside the superclass constructor, before the watcher
        // was added.
        updateIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        Drawable[] d = getCompoundDrawables();
        if (location == Location.LEFT) {
            // Clears the opposite side while keeping top and bottom, so a location switch moves
            // the icon instead of showing two.
            setCompoundDrawables(icon, d[1], null, d[3]);
        } else {
            setCompoundDrawables(null, d[1], icon, d[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reacts only on finger-up and only while there is text, since no icon is drawn otherwise.
        if (length() > 0 && event.getAction() == MotionEvent.ACTION_UP) {
            // The tap zone is the icon width plus drawable padding plus that side's padding. For
            // example, a 48 px icon, 8 px drawable padding and 16 px right padding give 72 px, so
            // on a 400 px view a lift at x of 328 or more clears the text.
            int iconWidth = clearIcon.getBounds().width() + getCompoundDrawablePadding() + (location == Location.LEFT ? getPaddingLeft() : getPaddingRight());
            boolean onIcon = location == Location.LEFT ? event.getX() <= iconWidth : event.getX() >= getWidth() - iconWidth;
            if (onIcon) {
                // setText fires the watcher, which removes the icon before the listener runs.
                setText("");
                if (listener != null) listener.didClearText();
                // Returning true consumes the event, so the superclass handler never sees this
                // finger-up.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
