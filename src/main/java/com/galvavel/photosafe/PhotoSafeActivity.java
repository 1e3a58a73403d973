package com.galvavel.photosafe;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every PhotoSafe screen.
 */
public class PhotoSafeActivity extends FragmentActivity {
}
