// Stand-in for antonKozyriatskyi's CircularProgressIndicator (not served on Maven Central): a ring
// whose arc shows the current progress out of 100.
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private double progress;
    private static final double MAX_PROGRESS = 100;

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.BLUE);
    }

    public double getProgress() {
        return progress;
    }

    public void setCurrentProgress(double progress) {
        this.progress = Math.max(0, Math.min(progress, MAX_PROGRESS));
        invalidate();
    }

    /** This ring is drawn without animation, so there is nothing to switch. */
    public void setAnimationEnabled(boolean enabled) {
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Only the arc is drawn; the library's indicator also shows the progress as text in the
        // centre, which this stub leaves out.
        canvas.drawArc(bounds, -90, (float) (360 * progress / MAX_PROGRESS), false, paint);
    }
}
