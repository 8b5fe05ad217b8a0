/*
 * Holds one system notice's id, text and creation time as strings, set and read through plain
 * accessors with no checks or conversion, so any of them may be null.
 */
package com.android.dream.ibooloo.model;

/**
 * A notice sent by the system.
 */
public class SystemNoticeBean {
    private String id;
    private String content;
    private String createdAt;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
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
    
}
