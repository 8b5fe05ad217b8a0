/*
 * Maps a string back to one of the two constants by comparing it with each constant's toString;
 * any other string gives null.
 */
package com.android.dream.ibooloo.database;

public enum  DataType {
	DAIRY_DRAFTS,//日记草稿箱
	CITY;//城市站
	public static DataType fromString(String s) {
		if (s.equals(DAIRY_DRAFTS.toString())) {
			return DAIRY_DRAFTS;
		} else if (s.equals(CITY.toString())) {
			return CITY;
		}
		return null;
	}
}
