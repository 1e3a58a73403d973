/*
 * Main browsing screen, hosting two tabs for public and private photos, each running its own list
 * activity inside a TabHost. onCreate also registers the activity with StaticUtil, sends an
 * analytics screen view named after the class, shortens the tab indicators and switches the window
 * to full screen. Callers enter through start, which also finishes them.
 */
package com.galvavel.photosafe;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.galvavel.util.StaticUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PhotoBrowseTabActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StaticUtil.register(this);

        Tracker t = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        // The screen name is the fully qualified class name, so renaming or moving the class
        // changes what is reported.
        t.setScreenName(getClass().getName());
        t.send(new HitBuilders.AppViewBuilder().build());

        TabHost host = getTabHost();

        // Setup the public tab.
        Intent publicIntent = new Intent(this, ListPublicPhotoActivity.class);
        // The tags "public_tab" and "private_tab" identify the tabs inside the host; the visible
        // labels come from string resources.
        host.addTab(host.newTabSpec("public_tab").setIndicator(getResources().getString(R.string.public_photos)).setContent(publicIntent));

        // Setup the private tab.
        Intent privateIntent = new Intent(this, ListPrivatePhotoActivity.class);
        host.addTab(host.newTabSpec("private_tab").setIndicator(getResources().getString(R.string.private_photos)).setContent(privateIntent));

        TabWidget widget = host.getTabWidget();
        int count = widget.getChildCount();
        for (int i = 0; i < count; i++) {
            // Layout heights are in pixels, so every indicator is 60 pixels tall whatever the
            // screen density.
            widget.getChildAt(i).getLayoutParams().height = 60;
        }

        // Make the contents full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return PhotoSafeMenuHelper.createMenu(this, menu);
    }

    /**
     * Finishes the caller so back from the browser does not return to it.
     */
    public static void start(Activity caller) {
        Intent intent = new Intent();
        intent.setClass(caller, PhotoBrowseTabActivity.class);
        caller.startActivity(intent);
        caller.finish();
    }
}
