/*
 * Builds ad rows for article lists: createAdView inflates an empty row, and an Ad fills a row's
 * RelativeLayout with a newly created AdView for its unit id, or hides the row when the app is
 * ad-free.
 */
package app.main.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.appyet.context.ApplicationContext;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.scifi.movies.spedjsulyjcjupw.R;

/** Ad rows of the article lists, over the ad SDK (a placeholder stand-in here). */
public final class AdUtil {
    private AdUtil() {
    }

    public enum AdSize { LARGE_BANNER, RECTANGLE }

    /** The empty row an ad is loaded into: ad_root holding ad_view_layout. */
    public static View createAdView(ApplicationContext context) {
        return LayoutInflater.from(context).inflate(R.layout.ad_view_item, null, false);
    }

    /** One ad unit of the app; loads a fresh ad into a row while the app is not ad-free. */
    public static class Ad {
        private final ApplicationContext context;
        public final String adUnitId;

        public Ad(ApplicationContext context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public void loadInto(RelativeLayout layout, AdSize size) {
            // Clearing first lets a recycled row be filled again without stacking a second AdView.
            layout.removeAllViews();
            // The ad-free flag is checked on every load, so a row hides on the first load after
            // the flag is set.
            if (context.isAdFree) {
                layout.setVisibility(View.GONE);
                return;
            }
            AdView adView = new AdView(layout.getContext());
            // RECTANGLE maps to the SDK's MEDIUM_RECTANGLE; every other value, including
            // LARGE_BANNER, maps to LARGE_BANNER.
            adView.setAdSize(size == AdSize.RECTANGLE ? com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
                    : com.google.android.gms.ads.AdSize.LARGE_BANNER);
            adView.setAdUnitId(adUnitId);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(adView, params);
            layout.setVisibility(View.VISIBLE);
            // The request starts only after the view has been added, centered, and the row made
            // visible.
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
