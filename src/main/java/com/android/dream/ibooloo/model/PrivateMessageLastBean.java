/*
 * Describes one private conversation by its latest message: the partner's id, name and face, plus
 * the message text and its creation time, all kept as strings. Instances are filled through
 * setters and passed between screens by Java serialization, so any field added later must also be
 * serializable.
 */
package com.android.dream.ibooloo.model;

import java.io.Serializable;

/**
 * The last message of one private conversation. It travels to the detail screen as a
 * Serializable intent extra, so it holds only String fields.
 */
public class PrivateMessageLastBean implements Serializable{
    private String id;
    private String userId;
    /**
     * otherId, otherName and otherFace describe the partner; userId is a separate value, and
     * nothing here keeps the two ids consistent.
     */
    private String otherId;
    private String otherName;
    private String otherFace;
    private String content;
    /**
     * Kept as text and spelled createAt here, unlike the createdAt of the other beans, so mapping
     * code must use this accessor name.
     */
    private String createAt;
    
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
    public String getOtherId() {
        return otherId;
    }
    public void setOtherId(String otherId) {
        this.otherId = otherId;
    }
    public String getOtherName() {
        return otherName;
    }
    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }
    public String getOtherFace() {
        return otherFace;
    }
    public void setOtherFace(String otherFace) {
        this.otherFace = otherFace;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getCreateAt() {
        return createAt;
    }
    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }
    
}
