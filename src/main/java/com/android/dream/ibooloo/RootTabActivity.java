package com.android.dream.ibooloo;

import android.app.TabActivity;

import com.android.dream.ibooloo.preference.SharedPreferencesSettings;

/**
 * Tab screens keep the shared resumed counter too, but do not update pause_time.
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
        }
}
