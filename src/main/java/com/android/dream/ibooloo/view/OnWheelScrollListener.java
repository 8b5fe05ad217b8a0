package com.android.dream.ibooloo.view;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() and onScrollingFinished() methods are called when
 * wheel view scrolling is started and finished
 */
public interface OnWheelScrollListener {
    /**
     * 滚动已开始的回调
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 滚动结束的回调 
     */
    void onScrollingFinished(WheelView wheel);
}
