/*
 * Image view that paints a rotating quarter-circle stroke on top of its image. The animator field
 * doubles as the on/off flag: setEnableAnimator creates or cancels it, and onDraw paints the arc
 * only while it is non-null. startTurn is package-visible and static, and CustomStatusView reuses
 * it for its own arc. Each animation frame stores the angle and invalidates, so drawing follows
 * the animator.
 */
package com.dalraria.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in: an image with a quarter arc over it that turns while the animator is enabled.
 */
public class ArcImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float startAngle;

    public ArcImageView(Context context) {
        super(context);
        init();
    }

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        // Converts 2 dp to pixels, e.g. density 3 gives a 6 px stroke.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /**
     * true starts the turning arc, false stops it and removes the arc.
     */
    public void setEnableAnimator(boolean enable) {
        if (enable) {
            // Repeated enable calls keep the running animator rather than stacking a second one.
            if (animator == null) {
                animator = startTurn(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // ofFloat animators report boxed Float values, so the cast is safe.
                        startAngle = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
            }
        } else if (animator != null) {
            animator.cancel();
            animator = null;
            // Redraws once more so onDraw, now seeing a null animator, leaves the arc out.
            invalidate();
        }
    }

    /**
     * One turn of 0 to 360 degrees a second, repeated until cancelled; listener gets each angle.
     */
    static ValueAnimator startTurn(ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // Linear timing keeps the speed constant, so the restart from 360 to 0 shows no pause.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(listener);
        animator.start();
        return animator;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite animator when the view leaves its window. Attaching again does not
        // restart it.
        setEnableAnimator(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator != null) {
            // Insetting by the whole stroke width keeps the stroke inside the view, e.g. a 100 px
            // view with a 6 px stroke draws within 6..94.
            float inset = paint.getStrokeWidth();
            // A 90 degree sweep from startAngle; Android measures angles clockwise from 3 o'clock.
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, startAngle, 90f, false, paint);
        }
    }
}
