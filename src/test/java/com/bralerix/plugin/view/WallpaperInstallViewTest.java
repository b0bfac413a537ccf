/*
 * Drives the install activity through Robolectric with the choreographer paused, so animations
 * move only when a test advances the main looper's clock in 16 ms frames. The tests check the
 * WallpaperInstallView it shows: the preview and its blurred copy, centring or scrolling on first
 * layout, the finger animation and the button's ripple, pause and resume, the description, the two
 * click listeners, and what happens when the view leaves its window. Results from background work
 * are polled with waitFor before asserting.
 */
package com.bralerix.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bralerix.plugin.InstallActivity;
import com.ikeyboard.theme.mandala.sugar.skull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WallpaperInstallViewTest {
    private ActivityController<InstallActivity> controller;
    private WallpaperInstallView view;

    @Before
    public void start() {
        // Frames are drawn only as the clock moves; otherwise Robolectric runs every animation to
        // its end while it starts the activity.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(InstallActivity.class).setup();
        // The activity's content frame holds the inflated view as child 0.
        view = (WallpaperInstallView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Draws one frame after setup, so each test starts after the first drawn frame.
        advance(16);
    }

    private <T extends View> T find(int id) {
        return view.findViewById(id);
    }

    /** Moves the clock frame by frame, as a screen draws. */
    private static void advance(int millis) {
        // Steps are whole 16 ms frames, so a partial frame rounds up: advance(20) runs two frames,
        // 32 ms, and advance(500) runs 32 frames, 512 ms.
        for (int time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Glide and the blur work on threads of their own: draws frames until they deliver. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 300 rounds, about 3 s of sleep, without failing; the caller's own
        // assertion then reports the miss.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            advance(16);
        }
    }

    /** Draws the install button and reads the pixel under the finger's resting place. */
    private int buttonUnderFinger() {
        View finger = find(R.id.finger);
        View install = find(R.id.install);
        Bitmap bitmap = Bitmap.createBitmap(install.getWidth(), install.getHeight(), Bitmap.Config.ARGB_8888);
        install.draw(new Canvas(bitmap));
        // getLeft and getTop are relative to the parent, so the subtraction gives the finger's
        // corner inside the button's bitmap only while both views share a parent.
        return bitmap.getPixel(finger.getLeft() - install.getLeft(), finger.getTop() - install.getTop());
    }

    @Test
    public void launcherOpensTheInstallScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Restricting the query to this package's launcher activities makes result 0 the activity
        // declared for launching.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(InstallActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        assertTrue(find(R.id.install) instanceof RippleTextView);
    }

    @Test
    public void previewShowsTheSavedWallpaperOverItsBlurredCopy() throws Exception {
        ImageView blur = find(R.id.iv_bg_blur);
        waitFor(() -> blur.getDrawable() != null);
        // Checked again because waitFor returns silently when it times out.
        assertNotNull(blur.getDrawable());
        assertNotNull(((ImageView) find(R.id.keyboard_screenshot)).getDrawable());
        // length() is 0 for a missing file, so this also fails if the wallpaper was never written.
        assertTrue(new File(controller.get().getExternalFilesDir(null), "wallpaper.jpg").length() > 0);
    }

    @Test
    public void previewWithoutExternalStorageShowsNothing() {
        // A context whose getExternalFilesDir returns null, as Android does when shared storage is
        // unavailable.
        Context noStorage = new ContextWrapper(controller.get()) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        // cloneInContext gives the inflated views the wrapper as their context, so the view's
        // storage lookup goes through the override.
        View screen = LayoutInflater.from(noStorage).cloneInContext(noStorage).inflate(R.layout.wallpaper_install, null);
        advance(16);
        assertNull(((ImageView) screen.findViewById(R.id.keyboard_screenshot)).getDrawable());
    }

    @Test
    public void firstLayoutCentresThePreview() {
        // This is the space left below the button at the default screen height; the preview's top
        // margin is expected to be half of it, rounded down, so the content sits centred.
        int space = view.getHeight() - find(R.id.install).getBottom();
        assertTrue(space > 0);
        assertEquals(space / 2, ((MarginLayoutParams) find(R.id.rlPreview).getLayoutParams()).topMargin);
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void firstLayoutScrollsToAnInstallButtonBelowTheScreen() {
        // At 300dp the button's bottom lies below the view, so the scroll is expected to equal
        // that overflow, with no centring margin added.
        int below = find(R.id.install).getBottom() - view.getHeight();
        assertTrue(below > 0);
        assertEquals(below, ((ScrollView) find(R.id.scrollView)).getScrollY());
        assertEquals(0, ((MarginLayoutParams) find(R.id.rlPreview).getLayoutParams()).topMargin);
    }

    @Test
    public void fingerTapsTheInstallButtonWithARipple() {
        ImageView finger = find(R.id.finger);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        MarginLayoutParams install = (MarginLayoutParams) find(R.id.install).getLayoutParams();
        assertEquals(View.VISIBLE, finger.getVisibility());
        // The finger is placed below the description, with its top margin reaching halfway down
        // the button (the button's margin plus half its height), and three quarters of the way
        // across the view.
        assertEquals(R.id.description, params.getRules()[RelativeLayout.BELOW]);
        assertEquals(install.height / 2 + install.topMargin, params.topMargin);
        assertEquals(view.getWidth() * 3 / 4, params.leftMargin);

        int unpressed = buttonUnderFinger();
        advance(500);
        // Maximum travel is 8 px per 1080 px of screen height in integer arithmetic; a 1920 px
        // screen gives 14.
        int move = view.getResources().getDisplayMetrics().heightPixels * 8 / 1080;
        // Equal x and y translations mean the finger moves diagonally up and left, and after 512
        // ms it is still short of full travel.
        assertEquals(finger.getTranslationX(), finger.getTranslationY(), 0);
        assertTrue(finger.getTranslationX() < 0 && finger.getTranslationX() > -move);
        // There is no ripple yet at 512 ms; by about 1.12 s the pixel under the finger must have
        // changed.
        assertEquals(unpressed, buttonUnderFinger());
        advance(600);
        assertNotEquals(unpressed, buttonUnderFinger());
    }

    @Test
    public void pauseStopsTheFingerAndResumeRestartsIt() {
        ImageView finger = find(R.id.finger);
        advance(300);
        // After about 0.3 s, pausing must freeze the translation; resuming puts it back to 0 and
        // starts the motion again.
        controller.pause();
        float stopped = finger.getTranslationX();
        assertTrue(stopped < 0);
        advance(300);
        assertEquals(stopped, finger.getTranslationX(), 0);
        controller.resume();
        assertEquals(0, finger.getTranslationX(), 0);
        advance(300);
        assertTrue(finger.getTranslationX() < 0);
    }

    @Test
    public void descriptionShowsTextAndKeepsItForEmptyText() {
        view.setInstallDescription("Tap to install");
        // Null and empty text must both be ignored, leaving the first text shown and visible.
        view.setInstallDescription(null);
        view.setInstallDescription("");
        TextView description = find(R.id.description);
        assertEquals("Tap to install", description.getText().toString());
        assertEquals(View.VISIBLE, description.getVisibility());
    }

    /** Sets a listener, then a null one, and taps: the tap must reach the first listener. */
    private void assertTapReachesListener(Consumer<View.OnClickListener> setListener, int tapped) {
        AtomicInteger taps = new AtomicInteger();
        setListener.accept(v -> taps.incrementAndGet());
        // A null listener must not replace the earlier one, so exactly one tap is counted.
        setListener.accept(null);
        find(tapped).performClick();
        assertEquals(1, taps.get());
    }

    @Test
    public void installTapCallsTheListenerAndANullListenerIsIgnored() {
        assertTapReachesListener(view::setOnInstallListener, R.id.install);
    }

    @Test
    public void previewTapCallsTheListenerAndANullListenerIsIgnored() {
        // The whole preview area is the tap target for the preview listener.
        assertTapReachesListener(view::setOnPreviewInstallListener, R.id.rlPreview);
    }

    @Test
    public void leavingTheScreenEndsTheRippleAndTheFingerAndComingBackRestartsThem() {
        int unpressed = buttonUnderFinger();
        advance(1100);
        assertNotEquals(unpressed, buttonUnderFinger());
        ImageView finger = find(R.id.finger);
        float moved = finger.getTranslationX();
        ViewGroup content = (ViewGroup) view.getParent();
        // Detaching must clear the ripple at once, since the button draws unpressed straight after
        // removal, and must freeze the finger's translation.
        content.removeView(view);
        assertEquals(unpressed, buttonUnderFinger());
        advance(300);
        assertEquals(moved, finger.getTranslationX(), 0);
        content.addView(view);
        // After the view is added back, the restart is triggered through a pause and resume cycle.
        controller.pause().resume();
        advance(1100);
        assertNotEquals(unpressed, buttonUnderFinger());
    }

    @Test
    public void blurEndingAfterLeavingTheScreenIsNotApplied() throws Exception {
        ImageView screenshot = find(R.id.keyboard_screenshot);
        // Waits until the screenshot has arrived before letting the blur run to its end.
        waitFor(() -> screenshot.getDrawable() != null);
        // The blur ends and posts its result; the view leaves before that post runs.
        Thread.sleep(1000);
        ((ViewGroup) view.getParent()).removeView(view);
        // This frame runs the posted work on the main looper; the detached view must leave the
        // blur image unset.
        advance(16);
        assertNull(((ImageView) find(R.id.iv_bg_blur)).getDrawable());
    }
}
