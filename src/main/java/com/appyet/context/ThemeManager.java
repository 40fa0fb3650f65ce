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

    // --- lists (home, explore, files, local media) ---
    public int getBadgeBackgroundColor() {
        return getAccentColor();
    }

    public int getBadgeTextColor() {
        return app.util.ColorUtils.getContrastColor(getTheme().AccentColor);
    }

    public int getGroupTagColor() {
        return getPrimaryColor();
    }


    // --- feed ---



    // --- forum ---

}
