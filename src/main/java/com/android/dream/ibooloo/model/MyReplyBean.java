/*
 * Pairs one reply with the diary entry it answers. The first group of fields covers the reply and
 * its author, and the msg fields cover the answered entry and its author. All values are strings
 * that pass through the setters and getters unchanged.
 */
package com.android.dream.ibooloo.model;

/**
 * A reply the signed-in user wrote, with the diary entry it answers (the msg fields).
 */
public class MyReplyBean {
    private String id;
    private String del;
    private String content;
    /**
     * Kept as the server's text; nothing here parses it, so a value in an unexpected format only
     * shows up where it is displayed or parsed.
     */
    private String createdAt;
    private String userId;
    private String userName;
    private String userFace;
    /**
     * The id of the answered entry, separate from id, which is the reply's own.
     */
    private String msgId;
    /**
     * The text of the answered entry, kept apart from content, which holds the reply itself.
     */
    private String msgContent;
    private String msgUserId;
    private String msgUserName;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setDel(String del) {
        this.del = del;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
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
    public String getMsgId() {
        return msgId;
    }
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
    public String getMsgContent() {
        return msgContent;
    }
    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
    public void setMsgUserId(String msgUserId) {
        this.msgUserId = msgUserId;
    }
    public void setMsgUserName(String msgUserName) {
        this.msgUserName = msgUserName;
    }
    
}
