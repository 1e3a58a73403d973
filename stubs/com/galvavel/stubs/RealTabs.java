// Fixes the host (Robolectric) for the tab screen: named in robolectric.properties, it runs the real TabActivity.
package com.galvavel.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Replaces Robolectric's shadow of TabActivity, which makes a TabHost with no TabWidget. Robolectric's
 * own TabHost shadow still records the tabs and starts no tab content: tests start a tab's intent.
 */
@Implements(TabActivity.class)
public class RealTabs extends ShadowActivityGroup {
}
