// Stand-in for SlidingMenu (com.slidingmenu.lib), which no registry serves: a menu laid behind the
// activity's content, shown by moving the content aside. Written from the app's calls only; it
// slides without animation.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_CONTENT = 1;

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private View mMenu;
	private View mContent;
	private int mBehindOffset;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private boolean mMenuShowing;

	private final int mTouchSlop;
	private float mDownX, mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Takes the activity's content view (set before this call) into this layout and puts this
	 * layout in its place. Only SLIDING_CONTENT is supported.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		mContent = contentParent.getChildAt(0);
		contentParent.removeView(mContent);
		addView(mContent);
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu behind the content. It stays hidden until toggle() opens it. */
	public void setMenu(int res) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = LayoutInflater.from(getContext()).inflate(res, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = mBehindOffset;
		mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		addView(mMenu, 0, lp);
	}

	public View getMenu() {
		return mMenu;
	}

	/** Pixels of the content that stay visible at the right while the menu is open. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		if (mMenu != null) {
			((LayoutParams) mMenu.getLayoutParams()).rightMargin = offset;
			mMenu.requestLayout();
		}
	}

	/** The menu never moves here (the app only asks for 0, a menu that stays still). */
	public void setBehindScrollScale(float scale) {
	}

	/** Nothing fades here: the menu is either fully shown or hidden, without a slide between. */
	public void setFadeDegree(float degree) {
	}

	/** TOUCHMODE_FULLSCREEN lets a horizontal swipe anywhere open or close the menu; TOUCHMODE_NONE does not. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		mMenu.setVisibility(View.VISIBLE);
		mContent.setTranslationX(getWidth() - mBehindOffset);
		mMenuShowing = true;
	}

	private void showContent() {
		mContent.setTranslationX(0);
		mMenu.setVisibility(View.INVISIBLE);
		mMenuShowing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mTouchModeAbove != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			return isSwipe(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTouchModeAbove != TOUCHMODE_FULLSCREEN) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (isSwipe(ev)) {
				toggle();
			}
			break;
		}
		return true;
	}

	// A swipe is a mostly horizontal move past the touch slop, to the right while the menu is
	// closed or to the left while it is open.
	private boolean isSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		return Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
				&& (dx > 0) != mMenuShowing;
	}
}
