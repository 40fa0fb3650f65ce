/*
 * setScreen records the enum constant's name in lastScreen.
 */
package com.appyet.analytics;

import app.config.Constants;

/**
 * Stand-in for the analytics service (not rebuilt here): it sends nothing and only records the
 * last screen the app reported.
 */
public class Analytics {
    public String lastScreen;

    public void trackScreen(String screen) {
        lastScreen = screen;
    }

    public void setScreen(Constants.ScreenType screen) {
        lastScreen = screen.name();
    }
}
