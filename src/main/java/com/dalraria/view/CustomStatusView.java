package com.dalraria.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in: shows the connection progress over the ring. Connecting is a turning blue arc,
 * connected a full green circle, disconnecting a turning grey arc.
 */
public class CustomStatusView extends View {
    private static final int COLOR_CONNECTING = Color.parseColor("#2F6FD6");
    private static final int COLOR_CONNECTED = Color.parseColor("#1FA35C");
    private static final int COLOR_DISCONNECTING = Color.parseColor("#999999");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float startAngle;
    private int progressRadius;
    /**
     * true while an arc turns, false for the full circle.
     */
    private boolean turning;

    public CustomStatusView(Context context) {
        super(context);
        init();
    }

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(COLOR_CONNECTING);
    }

    /**
     * Radius of the ring in pixels; the view is sized to twice this plus 2 dp.
     */
    public void setProgressRadius(int radius) {
        progressRadius = radius;
        invalidate();
    }

    public void startConnecting() {
        startTurning(COLOR_CONNECTING);
    }

    public void showConnected() {
        stopTurning();
        paint.setColor(COLOR_CONNECTED);
        invalidate();
    }

    public void startDisconnecting() {
        startTurning(COLOR_DISCONNECTING);
    }

    private void startTurning(int color) {
        paint.setColor(color);
        turning = true;
        if (animator == null) {
            animator = ArcImageView.startTurn(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    startAngle = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        invalidate();
    }

    private void stopTurning() {
        turning = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTurning();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke's outer edge meets the view edge (radius + 1 dp).
        float r = progressRadius + getResources().getDisplayMetrics().density - paint.getStrokeWidth() / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (turning) {
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, startAngle, 90f, false, paint);
        } else {
            canvas.drawCircle(cx, cy, r, paint);
        }
    }
}
