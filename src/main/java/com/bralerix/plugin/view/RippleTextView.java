/*
 * Draws a white ripple over a TextView. showRipple records a centre and starts a 0-to-1 animator
 * that invalidates the view on every frame, and onDraw reads the animated fraction to size and
 * fade a circle drawn after the text. There is only one ripple at a time.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a ripple over its text: a circle growing from a point across the view,
 * fading as it grows.
 */
public class RippleTextView extends TextView {
    private static final int RIPPLE_DURATION = 500;
    private static final int RIPPLE_ALPHA = 0x80;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator ripple;
    private float rippleX, rippleY;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(0xFFFFFFFF);
    }

    /**
     * Starts the ripple afresh at (x, y), in this view's coordinates.
     */
    public void showRipple(int x, int y) {
        // Cancelling first drops any earlier animator, so only the new one drives redraws.
        cancelRipple();
        rippleX = x;
        rippleY = y;
        ripple = ValueAnimator.ofFloat(0f, 1f);
        ripple.setDuration(RIPPLE_DURATION);
        ripple.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        ripple.start();
    }

    /**
     * Stops the ripple at once and clears it.
     */
    public void cancelRipple() {
        if (ripple != null) {
            ripple.cancel();
            ripple = null;
            // Redraws so a ripple cut short vanishes at once instead of staying at its last frame.
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A finished animator leaves ripple non-null, but isRunning is then false, so nothing is
        // drawn.
        if (ripple != null && ripple.isRunning()) {
            float fraction = ripple.getAnimatedFraction();
            // Alpha falls from 0x80 to 0 as the fraction goes from 0 to 1; halfway through, alpha
            // is 64 and the radius is half the view's longer side.
            ripplePaint.setAlpha((int) (RIPPLE_ALPHA * (1 - fraction)));
            canvas.drawCircle(rippleX, rippleY, Math.max(getWidth(), getHeight()) * fraction, ripplePaint);
        }
    }
}
