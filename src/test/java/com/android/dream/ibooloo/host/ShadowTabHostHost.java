package com.android.dream.ibooloo.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's TabHost shadow so that the framework's own TabHost runs. */
@Implements(TabHost.class)
public class ShadowTabHostHost extends ShadowViewGroup {
}
