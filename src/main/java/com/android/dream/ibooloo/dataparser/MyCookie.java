/*
 * Keeps the fields of one HTTP cookie as plain values so the cookie can be written to a Parcel and
 * rebuilt from it. Callers fill it through the setters, and writeToParcel then the Parcel
 * constructor move it across, visiting the fields in exactly the same order and with the same
 * types. CREATOR is the entry point Android uses to rebuild single cookies and arrays of them.
 */
package com.android.dream.ibooloo.dataparser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable copy of an HTTP cookie, so the cookie store can be kept in a saved-instance Bundle.
 * The expiry date is held as the Date.toString() text the caller writes.
 */
public class MyCookie implements Parcelable {
    private String comment;
    private String commentURL;
    private String domain;
    private boolean expired;
    private String expiryDate;
    private String name;
    private String path;
    private boolean persistent;
    private boolean secure;
    private String value;
    private int version;
    
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public void setCommentURL(String commentURL) {
        this.commentURL = commentURL;
    }
    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public void setExpired(boolean expired) {
        this.expired = expired;
    }
    public String getExpiryDate() {
        return expiryDate;
    }
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
    public boolean isSecure() {
        return secure;
    }
    public void setSecure(boolean secure) {
        this.secure = secure;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    /**
     * Leaves every field at its Java default (null, false or 0), for callers that fill the cookie
     * through setters before it is parcelled.
     */
    public MyCookie() {
        
    }
    
    /**
     * Reads in the order writeToParcel writes.
     */
    public MyCookie(Parcel source) {
        // A reordered or missing read would shift every later value into the wrong field, or read
        // a string where an int was written.
        comment = source.readString();
        commentURL = source.readString();
        domain = source.readString();
        // Booleans travel as ints: only 1 gives true, so 0 or any other value gives false.
        expired = source.readInt() == 1;
        expiryDate = source.readString();
        name = source.readString();
        path = source.readString();
        persistent = source.readInt() == 1;
        secure = source.readInt() == 1;
        value = source.readString();
        version = source.readInt();
    }
    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment);
        dest.writeString(commentURL);
        dest.writeString(domain);
        // Each flag is written as 1 or 0, which matches the readInt() == 1 test in the Parcel
        // constructor.
        dest.writeInt(expired ? 1 : 0);
        dest.writeString(expiryDate);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(persistent ? 1 : 0);
        dest.writeInt(secure ? 1 : 0);
        dest.writeString(value);
        dest.writeInt(version);
    }
    
    /**
     * Android looks this field up by name when it unparcels a MyCookie, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<MyCookie> CREATOR = new Creator<MyCookie>() {
        public MyCookie[] newArray(int size) {
            return new MyCookie[size];
        }
        public MyCookie createFromParcel(Parcel source) {
            return new MyCookie(source);
        }
    };
}
