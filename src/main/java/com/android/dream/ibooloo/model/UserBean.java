/*
 * Parcelable holder for a user profile, so instances can be written into a Parcel and rebuilt from
 * one through CREATOR. Counts such as follower and following counts are kept as Strings and never
 * parsed here. The Parcel constructor and writeToParcel must handle the eleven fields in the same
 * order, which is not the declaration order: email and timelineSenderCount come right after name.
 */
package com.android.dream.ibooloo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserBean implements Parcelable{
    private String face;
    private String name;
    private String id;
    private String channelCount;
    private String followCount;
    private String tags;
    private String userFollowerCount;
    private String userFollowingCount;
    private String intro;
    private String timelineSenderCount;
    private String email;
    
    public String getFace() {
        return face;
    }
    public void setFace(String face) {
        this.face = face;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getChannelCount() {
        return channelCount;
    }
    public void setChannelCount(String channelCount) {
        this.channelCount = channelCount;
    }
    public String getFollowCount() {
        return followCount;
    }
    public void setFollowCount(String followCount) {
        this.followCount = followCount;
    }
    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }
    public String getUserFollowerCount() {
        return userFollowerCount;
    }
    public void setUserFollowerCount(String userFollowerCount) {
        this.userFollowerCount = userFollowerCount;
    }
    public String getUserFollowingCount() {
        return userFollowingCount;
    }
    public void setUserFollowingCount(String userFollowingCount) {
        this.userFollowingCount = userFollowingCount;
    }
    public String getIntro() {
        return intro;
    }
    public void setIntro(String intro) {
        this.intro = intro;
    }
    
    public String getTimelineSenderCount() {
        return timelineSenderCount;
    }
    public void setTimelineSenderCount(String timelineSenderCount) {
        this.timelineSenderCount = timelineSenderCount;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    /**
     * Lets callers build a bean empty and fill it through the setters; every field starts as null.
     */
    public UserBean() {
        
    }
    
    /**
     * Reads strings back in exactly the order writeToParcel writes them, because a Parcel holds
     * values by position, not by name. If only one side changes, every later field shifts:
     * swapping the reads of name and email would put the email text into name.
     */
    public UserBean(Parcel source) {
       face = source.readString();
       name = source.readString();
       email = source.readString();
       timelineSenderCount = source.readString();
       id = source.readString();
       channelCount = source.readString();
       followCount = source.readString();
       tags = source.readString();
       userFollowerCount = source.readString();
       userFollowingCount = source.readString();
       intro = source.readString();
    }
    @Override
    public int describeContents() {
        // Returns 0 because the bean holds only Strings and no special objects such as file
        // descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(face);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(timelineSenderCount);
        dest.writeString(id);
        dest.writeString(channelCount);
        dest.writeString(followCount);
        dest.writeString(tags);
        dest.writeString(userFollowerCount);
        dest.writeString(userFollowingCount);
        dest.writeString(intro);
    }
    
    /**
     * Android looks for this static CREATOR field to rebuild a UserBean from a Parcel; newArray
     * serves typed array creation when lists of beans are unparcelled.
     */
    public static final Parcelable.Creator<UserBean> CREATOR = new Creator<UserBean>() {  
        public UserBean[] newArray(int size) {  
            return new UserBean[size];  
        }  
        public UserBean createFromParcel(Parcel source) {  
            return new UserBean(source);  
        }  
    }; 
}
