/*
 * Declares an activity that adds no behavior of its own to Activity.
 */
package com.galvavel.photosafe;

import android.app.Activity;

public class EmailPromptActivity extends Activity 
{
}
