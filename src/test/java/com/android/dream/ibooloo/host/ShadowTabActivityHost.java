package com.android.dream.ibooloo.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Replaces Robolectric's TabActivity shadow so that the framework's own TabActivity runs. */
@Implements(TabActivity.class)
public class ShadowTabActivityHost extends ShadowActivity {
}
