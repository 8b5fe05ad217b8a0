/*
 * Checks user input against fixed patterns. Each method matches the whole string and returns false
 * on no match. A null argument makes matches throw, which the catch turns into a printed trace and
 * false.
 */
package com.android.dream.ibooloo.utils;

/**
 * String verify utils
 */
public class StringUtils {

    /**
     * verify email
     */
    public static boolean verifyEmail(String email){
        Boolean result = false;
        try {
            result = email.matches("^(\\w)+([.-]\\w+)*@(\\w)+(([.-]\\w{2,10}){1,5})$");
        }catch (Exception e) {
              e.printStackTrace();
        }
        return result;
    }
    
    /**
     * verify topic name
     */
    public static boolean verifyTopicTitle(String topicTitle){
        Boolean result = false;
        try {
            // Letters, digits, CJK ideographs (U+4E00 to U+9FA5), "~", "_", "-" and, unlike label
            // and user name, spaces; the "-" at the end of the class is literal.
            result = topicTitle.matches("^[a-z0-9A-Z \u4e00-\u9fa5~_-]+$");
        }catch (Exception e) {
              e.printStackTrace();
        }
        return result;
    }
    
    /**
     * verify label name
     */
    public static boolean verifyLabel(String labelTitle){
        Boolean result = false;
        try {
            result = labelTitle.matches("^[a-z0-9A-Z\u4e00-\u9fa5~_-]+$");
        }catch (Exception e) {
              e.printStackTrace();
        }
        return result;
    }
    
    /**
     * verify user name
     */
    public static boolean verifyUserName(String userName){
        Boolean result = false;
        try {
            result = userName.matches("^[a-z0-9A-Z\u4e00-\u9fa5~_-]+$");
        }catch (Exception e) {
              e.printStackTrace();
        }
        return result;
    }
}
