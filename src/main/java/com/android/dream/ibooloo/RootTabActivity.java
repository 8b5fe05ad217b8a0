/*
 * Adds tab-host screens to the app-wide resume count and last-pause time that RootActivity's
 * onRestart lock check reads; this class never shows the password prompt itself.
 */
package com.android.dream.ibooloo;

import android.app.TabActivity;

import com.android.dream.ibooloo.preference.SharedPreferencesSettings;

/**
 * Tab screens keep the shared resumed counter and pause_time too.
 */
public abstract class RootTabActivity extends TabActivity {
        @Override
        protected void onResume() {
                super.onResume();
                SharedPreferencesSettings.counter++;
        }

        @Override
        protected void onPause() {
                super.onPause();
                SharedPreferencesSettings.counter--;
                SharedPreferencesSettings.pause_time = System.currentTimeMillis();
        }
}
