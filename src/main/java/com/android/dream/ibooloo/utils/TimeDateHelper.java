package com.android.dream.ibooloo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts shown by the app and sent to the server.
 */
public class TimeDateHelper {

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss", e.g. "2013-05-08 14:03:09"; the same form as the
	 * server's msg_at, which the walls send back as last_time.
	 */
	public static String getDateStyle2() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * A time stored as milliseconds text (a draft's save_time) as "yyyy-MM-dd HH:mm".
	 */
	public static String getDateStyle4(String millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(millis)));
	}
}
