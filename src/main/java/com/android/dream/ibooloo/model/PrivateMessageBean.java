/*
 * Serializable holder for one private message: its id and content, an active party (id, name,
 * face), a passive party (id, name) and an at value. Every field is a String set and read through
 * plain accessors with no checks, so null and empty values are stored as given.
 */
package com.android.dream.ibooloo.model;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID, Java serialization derives one from the class shape, so
 * data serialized before a field change may not deserialize after it.
 */
public class PrivateMessageBean implements Serializable{
    private String activeId;
    private String id;
    private String content;
    private String activeFace;
    private String activeName;
    private String passiveId;
    private String passiveName;
    private String at;
    
    public String getActiveId() {
        return activeId;
    }
    public void setActiveId(String activeId) {
        this.activeId = activeId;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getActiveFace() {
        return activeFace;
    }
    public void setActiveFace(String activeFace) {
        this.activeFace = activeFace;
    }
    public String getActiveName() {
        return activeName;
    }
    public void setActiveName(String activeName) {
        this.activeName = activeName;
    }
    public String getPassiveId() {
        return passiveId;
    }
    public void setPassiveId(String passiveId) {
        this.passiveId = passiveId;
    }
    public String getAt() {
        return at;
    }
    public void setAt(String at) {
        this.at = at;
    }
    
    public String getPassiveName() {
        return passiveName;
    }
    public void setPassiveName(String passiveName) {
        this.passiveName = passiveName;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    
}
