/*
 * Plain holder for one diary entry, filled field by field through setters by whatever parses the
 * server reply and read by display code through getters. A retweet nests a second DailyBean in
 * parentDailyBean, and that one can hold a parent of its own, so the data forms a chain of any
 * length the caller builds. No accessor checks or converts anything, so each value comes back
 * exactly as it was set, null included.
 */
package com.android.dream.ibooloo.model;

/**
 * One diary entry as the server sends it. Every field except index is kept as the string
 * received. A retweet carries the entry it quotes in parentDailyBean; index stays 0 unless set.
 */
public class DailyBean {
    /**
     * Every field below except index is text, even where the content looks numeric, so a caller
     * that needs a number must parse it, and Integer.parseInt throws NumberFormatException on null
     * or non-numeric text.
     */
    private String id;
    private String del;
    private String level;
    private String parentId;
    private String cremark;
    private String cretweet;
    private String clike;
    private String readerLikeStatus;
    private String msgAt;
    private String content;
    private String userId;
    private String userName;
    private String userFace;
    private String channelId;
    private String channelName;
    /**
     * Null until a parent is set, so code that shows the quoted entry must check it first.
     */
    private DailyBean parentDailyBean;
    private int index;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setDel(String del) {
        this.del = del;
    }
    public String getLevel() {
        return level;
    }
    public void setLevel(String level) {
        this.level = level;
    }
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
    public String getCremark() {
        return cremark;
    }
    public void setCremark(String cremark) {
        this.cremark = cremark;
    }
    public String getCretweet() {
        return cretweet;
    }
    public void setCretweet(String cretweet) {
        this.cretweet = cretweet;
    }
    public String getClike() {
        return clike;
    }
    public void setClike(String clike) {
        this.clike = clike;
    }
    public String getReaderLikeStatus() {
        return readerLikeStatus;
    }
    public void setReaderLikeStatus(String readerLikeStatus) {
        this.readerLikeStatus = readerLikeStatus;
    }
    public String getMsgAt() {
        return msgAt;
    }
    public void setMsgAt(String msgAt) {
        this.msgAt = msgAt;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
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
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
    public String getChannelName() {
        return channelName;
    }
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
    /**
     * Returns the stored reference itself, not a copy, so changes made through it also change the
     * entry this one quotes.
     */
    public DailyBean getParentDailyBean() {
        return parentDailyBean;
    }
    /**
     * The reference is stored as given; setting an entry as its own parent would make a loop that
     * any code walking the parent chain never leaves.
     */
    public void setParentDailyBean(DailyBean parentDailyBean) {
        this.parentDailyBean = parentDailyBean;
    }
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    
}
