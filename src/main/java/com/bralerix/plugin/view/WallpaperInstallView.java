/*
 * A RelativeLayout that drives a wallpaper install screen, with a blurred backdrop, a preview
 * screenshot, a description, an install button and a finger image that taps toward the button on a
 * loop. Inflation finds the child views and starts loading the preview: a wallpaper drawable is
 * written to a JPEG, Glide loads it into the screenshot, and the loaded bitmap is blurred on a
 * worker thread into the backdrop. The first layout pass positions the preview and finger, then
 * creates and starts the finger animator, whose repeats make the RippleTracker show a ripple on
 * the button. The attached flag gates all asynchronous UI updates, and pause, resume and detach
 * stop, restart or tear down the animation.
 */
package com.bralerix.plugin.view;

import app.graphics.common.bitmap.BitmapFileWriter;
import app.graphics.common.bitmap.BlurUtil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.mandala.sugar.skull.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private TextView description;
    private RippleTextView installButton;
    private ImageView fingerView;
    private ValueAnimator fingerAnimator;
    private RippleTracker rippleListener;
    private ImageView screenshot, blurBackground;
    private RelativeLayout previewLayout;
    /**
     * Set after the first onLayout so initLayout runs once, because later layout passes must not
     * reposition the preview or finger.
     */
    private boolean laidOut;
    /**
     * Set in onAttachedToWindow and cleared in onDetachedFromWindow, and read from the blur worker
     * thread and Glide callbacks to skip UI work once the view is gone.
     */
    private boolean attached;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reuses one tracker, moving it to the new button so the previous button's ripple is
     * cancelled. The tracker is added to the finger animator once, however often this is called.
     */
    private void attachRipple(RippleTextView rippleView) {
        if (rippleListener != null) {
            rippleListener.setTarget(rippleView);
        } else {
            rippleListener = new RippleTracker(rippleView, fingerView);
        }
        // Precondition: fingerAnimator is non-null; updateFingerPosition creates it before the
        // first call.
        fingerAnimator.removeListener(rippleListener);
        fingerAnimator.addListener(rippleListener);
    }

    private void applyBlur(final Bitmap source) {
        // A new single-thread executor per call, so each blur runs on its own short-lived thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the blur is swallowed, leaving the backdrop unchanged.
                    final Bitmap bitmap = BlurUtil.blur(source, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, since the view may detach
                                // between posting and running.
                                if (attached) {
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // Lets the thread end once the blur is done.
        executor.shutdown();
    }

    /**
     * Moves the view diagonally up and left by distance pixels on both axes and restarts forever.
     * Each restart fires onAnimationRepeat, which is what triggers the ripple.
     */
    private ValueAnimator createFingerAnimator(View v, int distance, int duration) {
        // With distance 8, both translations go from 0 to -8 px over each cycle, then jump back to
        // 0.
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, translationX, translationY);
        animator.setDuration(duration);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        return animator;
    }

    private int findWallpaperResource(Resources res, String packageName) {
        try {
            // getIdentifier returns 0 when the package has no drawable named "wallpaper", which
            // falls through to the bundled keyboard_background.
            int id = res.getIdentifier("wallpaper", "drawable", packageName);
            if (id != 0) {
                return id;
            }
        } catch (Exception ignored) {
        }
        return R.drawable.keyboard_background;
    }

    /**
     * Returns null when there is no external files directory, the write reports failure or any
     * exception occurs; otherwise the written file.
     */
    private File saveWallpaperFile(Context context) {
        try {
            File extDir = context.getExternalFilesDir(null);
            if (extDir == null) {
                return null;
            }
            Resources res = context.getResources();
            int wallpaper = findWallpaperResource(res, context.getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(res, wallpaper);

            // Always the same file name, so each call overwrites the previous JPEG.
            File saveFile = new File(extDir, "wallpaper.jpg");
            if (BitmapFileWriter.write(bitmap, saveFile)) {
                return saveFile;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void updateFingerPosition() {
        LayoutParams params = (LayoutParams) fingerView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.description);
        MarginLayoutParams targetParams = (MarginLayoutParams) installButton.getLayoutParams();
        // Uses the button's layout-param height, not its measured size; with height 120 and
        // topMargin 40 the finger sits 100 px below the description.
        int marginTop = targetParams.height / 2 + targetParams.topMargin;
        // Three quarters across this view, e.g. 810 px when the width is 1080.
        int marginLeft = getWidth() * 3 / 4;
        params.setMargins(marginLeft, marginTop, 0, 0);
        fingerView.setLayoutParams(params);
        fingerView.setVisibility(View.VISIBLE);
        // Only the first call creates and starts the animator; later calls just rebind the tracker
        // to the button.
        if (fingerAnimator == null) {
            // Scales the movement with screen height at 8 px per 1080 px; integer division makes a
            // 1920 px screen give 15360 / 1080 = 14.
            int fingerMove = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
            fingerAnimator = createFingerAnimator(fingerView, fingerMove, 1000);
            attachRipple(installButton);
            fingerAnimator.start();
        } else {
            attachRipple(installButton);
        }
    }

    private void centerPreview() {
        MarginLayoutParams params = (MarginLayoutParams) previewLayout.getLayoutParams();
        // Space left below the install button; the preview gets half of it as top margin.
        int verticalSpace = getHeight() - installButton.getBottom();
        int topMargin = verticalSpace / 2;
        // Negative when the button ends past this view, e.g. height 1000 and button bottom 1200
        // give -200, so the scroll view moves by 200 and the margin is clamped to 0.
        if (topMargin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            topMargin = 0;
        }
        params.topMargin = topMargin;
        previewLayout.setLayoutParams(params);
    }

    public void stopFingerAnimation() {
        // Only cancels; the animator and tracker stay so restartFingerAnimation can reuse them.
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    /**
     * 初始化界面布局
     */
    public void initLayout() {
        // Both steps read this view's width, height or child positions, so they run only after
        // layout, from onLayout.
        centerPreview();
        updateFingerPosition();
    }

    /**
     * 暂停
     */
    public void pause() {
        stopFingerAnimation();
    }

    /**
     * 恢复状态
     */
    public void resume() {
        // Repositions the finger, rebinds the tracker and restarts the loop from its start values.
        restartFingerAnimation();
    }

    /**
     * 加载截图
     */
    public void loadScreenshot() {
        // The wallpaper is decoded and written synchronously on the calling thread before the
        // Glide request starts.
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model,
                                               Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model,
                                                   Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false below still lets Glide put the bitmap into the
                        // screenshot; the same bitmap is also handed off for blurring.
                        if (attached) {
                            applyBlur(resource);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    /**
     * 重新开始手指动画
     */
    public void restartFingerAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            // Cancel first so start begins again from translation 0.
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Cancels the button's ripple, drops the view references the tracker holds and takes it off
        // the animator, so a later resume does not call it.
        if (rippleListener != null) {
            // fingerAnimator is non-null here, since the tracker is only created in attachRipple
            // after the animator exists.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            // setTarget cancels the ripple on the current button before clearing it.
            rippleListener.setTarget(null);
            rippleListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            // laidOut stays true, so a reattach does not rerun initLayout; resume rebuilds the
            // tracker through updateFingerPosition.
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);
        // Starts loading at inflation, before attachment; if Glide finishes while attached is
        // still false, the blur is skipped.
        loadScreenshot();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            initLayout();
            laidOut = true;
        }
    }

    /**
     * 设置安装描述文字
     *
     * @param text 描述文字
     */
    public void setInstallDescription(CharSequence text) {
        // Null or empty text is ignored, keeping the previous text and visibility.
        if (description != null && !TextUtils.isEmpty(text)) {
            description.setText(text);
            description.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置安装按钮的点击事件
     *
     * @param listener 监听器
     */
    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored, so passing null cannot clear an existing listener.
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置预览图的点击事件
     *
     * @param listener 监听器
     */
    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        // Does nothing when called before inflation has found the preview layout.
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * 内部类 {@link RippleTracker} 用于跟踪动画并触发点击动画
     */
    public static class RippleTracker extends AnimatorListenerAdapter {

        RippleTextView target;
        ImageView finger;

        public RippleTracker(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Cancels the old target's ripple even when the new target is the same button, as in each
         * attachRipple call.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.cancelRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Ripple origin is the finger's position relative to the button. target and finger must
            // be non-null while the animator repeats.
            target.showRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}
