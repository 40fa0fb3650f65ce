// Stand-in for q.rorbin:badgeview (BadgeView 1.1.3), which no Maven repository serves here:
// QBadgeView with the members the app calls. It wraps the target in a FrameLayout and draws the
// badge (a rounded pill with the text, or a dot for empty text) at the target's top end corner.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class QBadgeView extends View implements Badge {
    private String badgeText;
    private int textColor = Color.WHITE;
    private int backgroundColor = 0xFFE84E40;
    private float textSize;
    private float padding;
    private float offsetX;
    private float offsetY;
    private boolean showShadow = true;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QBadgeView(Context context) {
        super(context);
        textSize = toPx(TypedValue.COMPLEX_UNIT_SP, 11);
        padding = toPx(TypedValue.COMPLEX_UNIT_DIP, 5);
        offsetX = offsetY = toPx(TypedValue.COMPLEX_UNIT_DIP, 1);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float toPx(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    @Override
    public Badge setBadgeText(String text) {
        badgeText = text;
        invalidate();
        return this;
    }

    @Override
    public String getBadgeText() {
        return badgeText;
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        textColor = color;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textSize = isSpValue ? toPx(TypedValue.COMPLEX_UNIT_SP, size) : size;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float value, boolean isDpValue) {
        padding = isDpValue ? toPx(TypedValue.COMPLEX_UNIT_DIP, value) : value;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float x, float y, boolean isDpValue) {
        offsetX = isDpValue ? toPx(TypedValue.COMPLEX_UNIT_DIP, x) : x;
        offsetY = isDpValue ? toPx(TypedValue.COMPLEX_UNIT_DIP, y) : y;
        invalidate();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean show) {
        showShadow = show;
        invalidate();
        return this;
    }

    /** Puts the target in a FrameLayout at its place in its parent, with this badge over it. */
    @Override
    public Badge bindTarget(View targetView) {
        if (targetView == null) throw new IllegalStateException("targetView can not be null");
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        ViewParent parent = targetView.getParent();
        if (!(parent instanceof ViewGroup)) throw new IllegalStateException("targetView must have a parent");
        ViewGroup group = (ViewGroup) parent;
        if (group instanceof BadgeContainer) {
            group.addView(this);
            return this;
        }
        int index = group.indexOfChild(targetView);
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        group.removeView(targetView);
        BadgeContainer container = new BadgeContainer(getContext());
        if (group instanceof RelativeLayout) container.setId(targetView.getId());
        group.addView(container, index, params);
        container.addView(targetView, new FrameLayout.LayoutParams(params.width, params.height));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    @Override
    public void hide(boolean animate) {
        // The animate flag is ignored and the badge simply disappears; the library can play an
        // explosion animation when hiding.
        setBadgeText(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeText == null) return;
        backgroundPaint.setColor(backgroundColor);
        if (showShadow) {
            backgroundPaint.setShadowLayer(2, 0, 1, 0x33000000);
        } else {
            backgroundPaint.clearShadowLayer();
        }
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float height = badgeText.isEmpty() ? textSize * 0.6f : textHeight + padding;
        float width = badgeText.isEmpty() ? height : Math.max(height, textPaint.measureText(badgeText) + padding * 2);
        float right = getWidth() - offsetX;
        float top = offsetY;
        RectF rect = new RectF(right - width, top, right, top + height);
        canvas.drawRoundRect(rect, height / 2, height / 2, backgroundPaint);
        if (!badgeText.isEmpty()) {
            canvas.drawText(badgeText, rect.centerX(), rect.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }

    /** The frame that holds the target and its badge. */
    private static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
        }
    }
}
