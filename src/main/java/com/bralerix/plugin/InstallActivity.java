/*
 * Inflates the wallpaper_install layout, whose root must be a WallpaperInstallView or the cast
 * throws, and keeps that view so the lifecycle callbacks can reach it.
 */
package com.bralerix.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.mandala.sugar.skull.R;

/**
 * The launcher activity: shows the install screen and hands its pause and resume to the view.
 */
public class InstallActivity extends Activity {
    private WallpaperInstallView installView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.wallpaper_install, null);
        setContentView(installView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // installView is set in onCreate, which always runs before onPause and onResume.
        installView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        installView.resume();
    }
}
