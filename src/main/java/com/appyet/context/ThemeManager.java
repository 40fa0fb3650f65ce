/*
 * Derives the app's colours from the metadata's theme and dark flag. Both are read on every call,
 * so the colours follow whatever context.metadata holds. Primary and accent are parsed from colour
 * strings, and the badge, tag, secondary and progress colours each reuse one of those two.
 * applyItemStyle colours an article row's views from resources chosen by the dark flag.
 */
package com.appyet.context;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ColorUtils;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.scifi.movies.spedjsulyjcjupw.R;

/** The app's theme: dark or light, and the colours the metadata gives. */
public class ThemeManager {
    private final ApplicationContext context;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return context.metadata.MetadataSetting.IsDarkTheme;
    }

    public MetadataTheme getTheme() {
        return context.metadata.MetadataTheme;
    }

    public int getPrimaryColor() {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
        // IllegalArgumentException for a string it cannot parse.
        return Color.parseColor(getTheme().PrimaryColor);
    }

    public int getAccentColor() {
        return Color.parseColor(getTheme().AccentColor);
    }

    public int getBadgeBackgroundColor() {
        return getAccentColor();
    }

    public int getBadgeTextColor() {
        // The badge text colour is derived from the accent string, so it contrasts with the accent
        // badge background.
        return ColorUtils.getContrastColor(getTheme().AccentColor);
    }

    public int getGroupTagColor() {
        return getPrimaryColor();
    }

    public int getSecondaryColor() {
        return getPrimaryColor();
    }

    public int getProgressColor() {
        return getAccentColor();
    }

    /** Styles an article row: read rows are dimmed; cards and frames take the theme's background. */
    public void applyItemStyle(boolean isRead, TextView title, TextView pubDate,
                               TextView snippet, TextView podcastText,
                               TextView subtitle, View extra1, View extra2,
                               View extra3, MaterialCardView card,
                               RelativeLayout frame, String layoutStyle) {
        Resources res = context.getResources();
        // Both colours depend only on the dark flag, and isRead only switches the title between
        // them. For example, a read row in the light theme gets theme_light_footer for its title.
        int titleColor = res.getColor(isDarkTheme() ? R.color.theme_dark_title : R.color.theme_light_title);
        int footerColor = res.getColor(isDarkTheme() ? R.color.theme_dark_footer : R.color.theme_light_footer);
        // Every view is optional, and null views are skipped.
        if (title != null) title.setTextColor(isRead ? footerColor : titleColor);
        if (snippet != null) snippet.setTextColor(footerColor);
        if (pubDate != null) pubDate.setTextColor(footerColor);
        if (podcastText != null) podcastText.setTextColor(footerColor);
        if (subtitle != null) subtitle.setTextColor(footerColor);
        // The dark theme uses the main background colour and the light theme the card background,
        // applied to both card and frame.
        int background = res.getColor(isDarkTheme() ? R.color.main_background_dark : R.color.card_background_light);
        if (card != null) card.setCardBackgroundColor(background);
        if (frame != null) frame.setBackgroundColor(background);
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.setActionTextColor(getAccentColor());
    }
}
