/*
 * Carries the id and display name of one hot-list category as the strings received, set and read
 * through plain accessors.
 */
package com.android.dream.ibooloo.model;

/**
 * One category of the hot diary list.
 */
public class DailyHotTypeBean {
    private String id;
    private String name;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
}
