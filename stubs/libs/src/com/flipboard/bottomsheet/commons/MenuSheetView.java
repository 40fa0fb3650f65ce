// Stand-in for Flipboard bottomsheet-commons' MenuSheetView (not served on Maven Central), in the
// app's variant: a dark-theme flag, and inflateMenu takes the ids of items to show disabled.
package com.flipboard.bottomsheet.commons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

public class MenuSheetView extends FrameLayout {
    /**
     * Only LIST exists here; the library's enum also has GRID.
     */
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;
    private final LinearLayout rows;
    private final CharSequence title;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        this.title = title;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Inflates the menu into one row per visible item; the listed ids are shown disabled. */
    @SuppressLint("RestrictedApi")
    public void inflateMenu(int menuRes, List<Integer> disabledItemIds) {
        Menu menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        rows.removeAllViews();
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        if (title != null) rows.addView(row(title, pad));
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            boolean enabled = item.isEnabled() && (disabledItemIds == null || !disabledItemIds.contains(item.getItemId()));
            item.setEnabled(enabled);
            // Rows are text only, while the library's list rows also show each item's icon.
            TextView row = row(item.getTitle(), pad);
            row.setEnabled(enabled);
            row.setAlpha(enabled ? 1f : 0.4f);
            if (enabled) row.setOnClickListener(v -> listener.onMenuItemClick(item));
            rows.addView(row);
        }
    }

    private TextView row(CharSequence text, int pad) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }
}
