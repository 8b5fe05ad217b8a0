package com.android.dream.ibooloo.model;

/**
 * A topic (channel) in a list. level and fid are kept as the strings received.
 */
public class TopicBean {
    private String id;
    private String name;
    private String level;
    private String fid;
    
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
    public String getLevel() {
        return level;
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
    
}
