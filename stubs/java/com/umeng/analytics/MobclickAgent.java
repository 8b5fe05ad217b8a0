// Stand-in for the analytics agent (com.umeng.analytics.MobclickAgent), which no registry serves:
// the app only reports its screens' resume and pause, and nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void onResume(Context context) {
		Log.d("MobclickAgent", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "onPause " + context.getClass().getSimpleName());
	}
}
