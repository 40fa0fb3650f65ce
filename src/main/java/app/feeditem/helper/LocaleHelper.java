/*
 * Forces an activity's resources onto the JVM default locale.
 */
package app.feeditem.helper;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.Locale;

/** Keeps an activity's resources in the device's current locale after a configuration change. */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static void applyLocale(Activity activity) {
        // Copies the current configuration so only its locale changes, then applies the copy with
        // the resources' existing display metrics.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }
}
