/*
 * Holds one follow record as strings: who followed (the user fields), when it happened (followAt)
 * and what was followed (the followTarget fields), plus a separate id and name. Values go in
 * through setters and come out through getters without checks or conversion.
 */
package com.android.dream.ibooloo.model;

/**
 * One follow record: the user who followed (user fields) and what was followed (target fields).
 */
public class SubscriptionMeBean {
    private String id;
    private String userId;
    private String userName;
    private String userFace;
    /**
     * A name separate from userName and followTargetName; which of them a screen shows is left to
     * the caller.
     */
    private String name;
    private String followAt;
    private String followTargetId;
    private String followTargetName;
    /**
     * Kept apart from followTargetId; the two are independent values, and neither is derived from
     * the other.
     */
    private String followTargetUserId;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getUserFace() {
        return userFace;
    }
    public void setUserFace(String userFace) {
        this.userFace = userFace;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getFollowAt() {
        return followAt;
    }
    public void setFollowAt(String followAt) {
        this.followAt = followAt;
    }
    public void setFollowTargetId(String followTargetId) {
        this.followTargetId = followTargetId;
    }
    public String getFollowTargetName() {
        return followTargetName;
    }
    public void setFollowTargetName(String followTargetName) {
        this.followTargetName = followTargetName;
    }
    public void setFollowTargetUserId(String followTargetUserId) {
        this.followTargetUserId = followTargetUserId;
    }
    
}
