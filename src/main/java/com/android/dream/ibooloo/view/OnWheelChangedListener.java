package com.android.dream.ibooloo.view;

/**
 * Wheel changed listener interface.
 * <p>The onChanged() method is called whenever current wheel positions is changed:
 * <li> New Wheel position is set
 * <li> Wheel view is scrolled
 */
public interface OnWheelChangedListener {
	
	//已经改变的
	void onChanged(WheelView wheel, int oldValue, int newValue);
	
}
