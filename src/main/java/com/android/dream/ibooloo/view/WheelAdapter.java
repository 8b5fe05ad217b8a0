package com.android.dream.ibooloo.view;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {
    
    /** 
     * 获得可用条目的条目数目
     */
    public int getItemsCount();
    
    /**
     * 返回指定Index的Adapter中的条目，Index值为0到 getItemsCount
     */
    public String getItem(int index);
    
    /**
     * 获得条目的最大长度 (- 使用的宽度) <br>
     */
    public int getMaximumLength();
}
