/*
 * Holds process-wide state in public static fields that any class can read or change: the
 * application context set in onCreate, a cookie store, login fields, the current user, paging and
 * image size defaults, and a download pool. The lifecycle callbacks only log to standard output.
 */
package com.android.dream.ibooloo;

import android.app.Application;
import android.content.Context;

import com.android.dream.ibooloo.model.UserBean;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.CookieStore;

public class IBoolooApplication extends Application {
	public static Context mContext;
	public static CookieStore mCookieStore;
	public static String email = "";
	public static String password = "";
	public static int PAGE_SIZE = 20;
	public static int WIDTH = 120;
	public static int HEIGHT = 120;
	public static UserBean mUserBean = new UserBean();
	/**
	 * At most three download tasks run at once; further submissions wait in the pool's queue.
	 */
	public static ExecutorService mExecutorServiceDownload = Executors
			.newFixedThreadPool(3);

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("****IBoolooApplication onCreate()");
		mContext = getApplicationContext();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.out.println("****IBoolooApplication onLowMemory()");
	}
}
