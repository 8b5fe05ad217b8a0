/*
 * Holds one follower's id, name, face and follow time as strings, set and read through plain
 * accessors with no checks or conversion.
 */
package com.android.dream.ibooloo.model;

/**
 * A user who follows someone, with the time the follow began.
 */
public class FansBean {
    private String id;
    private String name;
    private String face;
    /**
     * Text, not a date object, so sorting or formatting by time needs parsing first.
     */
    private String followedAt;
    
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
    public String getFace() {
        return face;
    }
    public void setFace(String face) {
        this.face = face;
    }
    public String getFollowedAt() {
        return followedAt;
    }
    public void setFollowedAt(String followedAt) {
        this.followedAt = followedAt;
    }
    
}
