package com.android.dream.ibooloo.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's TabSpec shadow so that the framework's own TabSpec runs. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecHost {
}
