package com.android.dream.ibooloo.database;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract shared by IboolooProvider and its callers: authority, content URI, MIME types and
 * column names.
 */
public class Store {
	/**
	 * Must equal the authority the provider is registered under, or the content URIs built from it
	 * resolve nowhere.
	 */
	public final static String AUTHORITY = "com.android.dream.ibooloo";
	//日记草稿存储表字段
	public static class DairyDraftsColumns implements BaseColumns{
		/* Content URI  */
		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dairydrafts");
		/*For interacting with MIME
		 * 
		 * vnd.android.cursor.dir/com.android.dream.ibooloo.dairydrafts
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.android.dream.ibooloo.dairydrafts";
		/**
		 * The dir and item types share one subtype; getType picks between them by whether the URI
		 * ends in an id.
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.android.dream.ibooloo.dairydrafts";
		//日记草稿字段
		public final static String DAIRY_CONTENT = "dairy_content";//日记内容
		//用户ID
		public final static String USER_ID = "user_id";
		//保存时间(草稿保存时间)
		public final static String SAVE_TIME = "save_time";
	}
	/**
	 * Each key names a DailyBean field, as noted beside it. ID ("id") is a separate column
	 * from the _id inherited from BaseColumns.
	 */
	public static class DairyColumns implements BaseColumns{
		/***id; DailyBean.id*/
		public static final String ID = "id";
		/***用户id; DailyBean.userId*/
		public static final String USER_ID = "userId";
		/***前面的小箭头; DailyBean.level*/
		public static final String LEVEL="level";
		/***读者点赞状态; DailyBean.readerLikeStatus*/
		public static final String READER_LIKE_STATUS = "readerLikeStatus";
		/***用户姓名; DailyBean.userName*/
		public static final String USER_NAME = "userName";
		/***用户头像路径; DailyBean.userFace*/
		final public static String USER_FACE = "userFace";
		/***点赞; DailyBean.clike*/
		public static final String CLIKE = "clike";
		/***评论; DailyBean.cremark*/
		public static final String CREMARK = "cremark";
		/***转发; DailyBean.cretweet*/
		public static final String CRETWEET = "cretweet";
		/***@提醒; DailyBean.msgAt*/
		public static final String MSG_AT = "msgAt";
		/***日记内容; DailyBean.content*/
		public static final String CONTENT = "content";
		/***父级    id; DailyBean.parentId*/
		public static final String PARENT_ID = "parentId";
		/***0正常，1删除; DailyBean.del*/
		public static final String DEL = "del";
		/***频道id; DailyBean.channelId*/
		public static final String CHANNEL_ID = "channelId";
		/***频道名; DailyBean.channelName*/
		public static final String CHANNEL_NAME = "channelName";
		
	}
}
