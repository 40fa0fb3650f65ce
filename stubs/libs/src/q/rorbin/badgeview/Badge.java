// Stand-in for q.rorbin:badgeview (BadgeView 1.1.3), which no Maven repository serves here:
// the Badge interface with the members the app calls, under the library's names.
package q.rorbin.badgeview;

import android.view.View;

/** A small badge drawn over a target view: a text, a dot (empty text) or nothing (hidden). */
public interface Badge {
    Badge setBadgeText(String text);

    String getBadgeText();

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgePadding(float padding, boolean isDpValue);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setShowShadow(boolean showShadow);

    Badge bindTarget(View targetView);

    void hide(boolean animate);
}
