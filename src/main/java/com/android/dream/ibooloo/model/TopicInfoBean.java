/*
 * Holds the descriptive fields of one topic (name, level, fid, tags and three counts), all as
 * strings that pass through the setters and getters unchanged.
 */
package com.android.dream.ibooloo.model;

/**
 * The details of one topic, with its counts kept as the strings received.
 */
public class TopicInfoBean {
    private String name;
    private String level;
    private String fid;
    /**
     * tags is a single string; any splitting into separate tags happens outside this class.
     */
    private String tags;
    /**
     * The counts stay as text, so a caller that needs numbers must parse them and handle null or
     * non-numeric values, which make Integer.parseInt throw.
     */
    private String timeLineMixCount;
    private String followerCount;
    private String userFollowingCount;
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setLevel(String level) {
        this.level = level;
    }
    public String getFid() {
        return fid;
    }
    public void setFid(String fid) {
        this.fid = fid;
    }
    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }
    public String getTimeLineMixCount() {
        return timeLineMixCount;
    }
    public void setTimeLineMixCount(String timeLineMixCount) {
        this.timeLineMixCount = timeLineMixCount;
    }
    public String getFollowerCount() {
        return followerCount;
    }
    public void setFollowerCount(String followerCount) {
        this.followerCount = followerCount;
    }
    public String getUserFollowingCount() {
        return userFollowingCount;
    }
    public void setUserFollowingCount(String userFollowingCount) {
        this.userFollowingCount = userFollowingCount;
    }
    
}
