/*
 * Holds one reply under a diary entry: its own id, the id of the entry it belongs to, its text and
 * time, and its author, all as strings set through plain accessors.
 */
package com.android.dream.ibooloo.model;

/**
 * One reply in the replies of a diary entry.
 */
public class ReplyListBean {
    private String id;
    private String del;
    /**
     * The id of the diary entry this reply belongs to, distinct from id, which is the reply's own.
     */
    private String msgId;
    private String content;
    private String msgAt;
    /**
     * The author's id, name and face are stored independently, so nothing here keeps them
     * consistent with one another.
     */
    private String userId;
    private String userName;
    private String userFace;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setDel(String del) {
        this.del = del;
    }
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getMsgAt() {
        return msgAt;
    }
    public void setMsgAt(String msgAt) {
        this.msgAt = msgAt;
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
    
}
