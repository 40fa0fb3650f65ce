package com.appyet.context;

import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;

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
        return Color.parseColor(getTheme().PrimaryColor);
    }

    public int getAccentColor() {
        return Color.parseColor(getTheme().AccentColor);
    }

    public int getBadgeBackgroundColor() {
        return getAccentColor();
    }

    public int getBadgeTextColor() {
        return app.util.ColorUtils.getContrastColor(getTheme().AccentColor);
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
    public void applyItemStyle(boolean isRead, android.widget.TextView title, android.widget.TextView pubDate,
                               android.widget.TextView snippet, android.widget.TextView podcastText,
                               android.widget.TextView subtitle, android.view.View extra1, android.view.View extra2,
                               android.view.View extra3, com.google.android.material.card.MaterialCardView card,
                               android.widget.RelativeLayout frame, String layoutStyle) {
        android.content.res.Resources res = context.getResources();
        int titleColor = res.getColor(isDarkTheme() ? com.scifi.movies.spedjsulyjcjupw.R.color.theme_dark_title : com.scifi.movies.spedjsulyjcjupw.R.color.theme_light_title);
        int footerColor = res.getColor(isDarkTheme() ? com.scifi.movies.spedjsulyjcjupw.R.color.theme_dark_footer : com.scifi.movies.spedjsulyjcjupw.R.color.theme_light_footer);
        if (title != null) title.setTextColor(isRead ? footerColor : titleColor);
        if (snippet != null) snippet.setTextColor(footerColor);
        if (pubDate != null) pubDate.setTextColor(footerColor);
        if (podcastText != null) podcastText.setTextColor(footerColor);
        if (subtitle != null) subtitle.setTextColor(footerColor);
        int background = res.getColor(isDarkTheme() ? com.scifi.movies.spedjsulyjcjupw.R.color.main_background_dark : com.scifi.movies.spedjsulyjcjupw.R.color.card_background_light);
        if (card != null) card.setCardBackgroundColor(background);
        if (frame != null) frame.setBackgroundColor(background);
    }

    public void styleSnackbar(com.google.android.material.snackbar.Snackbar snackbar) {
        snackbar.setActionTextColor(getAccentColor());
    }
}
