/*
 * Builds the request address, and either a form map or a JSON body, for each server operation,
 * then passes it to a JsonParseToString GET, POST, JSON-POST, form-upload or stream helper.
 * Methods with a return value hand back the helper's result unchanged. Every method is static and
 * keeps no state; the only shared values are the two address constants. Query values are
 * concatenated as given, except the name and time values, which are URL-encoded first. A few
 * methods also parse the response JSON, but only to print fields to standard output.
 */
package com.android.dream.ibooloo.dataparser;

import android.app.Activity;

import com.android.dream.ibooloo.utils.TimeDateHelper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class is used through its name and holds no per-instance data.
 */
public class WrapperInterFace {

	/**
	 * Root for every request except the image fetch and the picture upload, which address their
	 * own hosts.
	 */
	public final static String BASE_URL = "http://app.service.example";
	/**
	 * Built by appending a path segment that ends in a slash to BASE_URL, so a file name can be
	 * appended directly.
	 */
	public final static String REWARD_WINE_PICTURE = BASE_URL + "/RewardWineThumbnail/";

	/**
	 * 用户登陆 参数：user[email]、user[password]
	 * @param activity 
	 * @param email		用户邮箱
	 * @param password	用户密码
	 */
	public static String login(Activity activity, String email, String password) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user[email]", email);
		params.put("user[password]", password);
		String infoString = BASE_URL + "/login";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		// The response is parsed only to log its success field. A body that is not JSON, or lacks
		// that field, raises JSONException, which is printed and ignored. The raw string is
		// returned either way, and a null result skips parsing.
		if (result != null) {
			JSONObject loginObject;
			try {
				loginObject = new JSONObject(result);
				String status = loginObject.getString("success");
				System.out.println("***login status =" + status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获取用户信息
	 * @param activity
	 * @return
	 */
	public static String getUserInfo(Activity activity, String id) {
		String result = null;
		String params = "";
		// A null or empty id leaves the address without an id segment; otherwise the id is added
		// as one more segment, e.g. id 42 adds /42.
		if(id == null || "".equals(id)){
			
		}else{
			params = "/"+id;
		}
		String infoString = BASE_URL + "/users/info" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}

	//获取通知数
	public static String getNotice(Activity activity) {
		String result = null;
		String params = "";
		// params is never filled, so this GET always hits the fixed notice endpoint with no query.
		String infoString = BASE_URL + "/users/notice" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	/**
	 * 按名字获取用户信息及其日记
	 * @param activity
	 * @return
	 */
	public static String getUserInfoAllByName(Activity activity, String name, int offset, int limit) {
		String result = null;
		// The name is encoded so spaces and reserved characters survive as a query value. If
		// encode throws, the original text is kept. A null name makes encode throw; that is
		// caught, and the literal text null then goes into the query through string concatenation.
		try {
			name = URLEncoder.encode(name,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Worked example: name "a b", offset 0, limit 10 gives name=a+b&offset=0&limit=10, because
		// URLEncoder turns a space into a plus sign.
		String params = "name="+name+"&offset="+offset+"&limit="+limit;
		String infoString = BASE_URL + "/channels/tweets_user/0?" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 获取用户或话题的日记列表
	 * /channels/tweets/(:id)?offset=*&limit=*&timeline=*   
	 * @param activity
	 * @return
	 */
	public static String getUserDiaryList(Activity activity, String id, int offset, int limit, String timeline, boolean is_user) {
		String result = null;
		// The id leads the query string and the other values are not encoded. Example: id 5,
		// offset 0, limit 20, timeline t, is_user true gives
		// 5?offset=0&limit=20&timeline=t&is_user=true.
		String params = id+"?offset="+offset+"&limit="+limit+"&timeline="+timeline+"&is_user="+is_user;
		String infoString = BASE_URL + "/channels/tweets/" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	

	/**
	 * 获取用户订阅的话题
	 * @param activity
	 * @return
	 */
	public static String getTopics(Activity activity, String id) {
		String result = null;
		String params = "";
		// Same optional id segment as getUserInfo: null or empty targets the bare endpoint.
		if(id == null || "".equals(id)){
			
		}else{
			params = "/"+id;
		}
		String infoString = BASE_URL + "/users/channels" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}

	/**
	 * 获取话题
	 */
	public static String getTopicInfo(Activity activity, String id) {
		String result = null;
		String params = "";
		// The id goes into the path without a null check; a null id becomes the text null in the
		// address.
		String infoString = BASE_URL + "/channels/info" + "/" + id + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}

	/**
	 * 获取微贴的回复
	 */
	public static String getDailyReplys(Activity activity, String id,String offset, String limit) {
		String result = null;
		String params = "/" + id;
		
		// Null or empty paging values fall back to offset 0 and limit 20, so a call with both null
		// requests /id?offset=0&limit=20.
		if(offset == null || "".equals(offset)){
			offset = "0";
		}
		if(limit == null || "".equals(limit)){
			limit = "20";
		}
		
		params += "?offset=" + offset + "&limit=" + limit;
		String infoString = BASE_URL + "/messages/remarks" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 以时间为维度（null代表获取当前最新的数据）
	 */
	public static String getNewestDaily(Activity activity, String time) {
		String result = null;
		String params = "";
		// When no time is given, the value returned by TimeDateHelper.getDateStyle2 is used as
		// last_time instead.
		if(time == null || "".equals(time)){
			time = TimeDateHelper.getDateStyle2();
		}
		// Encoding keeps reserved characters in the time from breaking the query; if it throws,
		// the unencoded text is sent.
		try {
			time = URLEncoder.encode(time,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		params += "?last_time=" + time;
		String infoString = BASE_URL + "/messages/pub" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 获取最热微贴
	 */
	public static String getLikeDaily(Activity activity, String time) {
		String result = null;
		// The dim=like pair is always first; last_time is appended after it, and the question mark
		// is added only when the full address is built.
		String params = "dim=like";
		if(time == null || "".equals(time)){
			time = TimeDateHelper.getDateStyle2();
		}
		try {
			time = URLEncoder.encode(time,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		params += "&last_time=" + time;
		String infoString = BASE_URL + "/messages/recent_tweets" + "?" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 获取@我的微贴
	 */
	public static String getDailyAtMe(Activity activity, String offset, String limit) {
		String result = null;
		String params = "";
		
		// Same defaults as getDailyReplys: offset 0 and limit 20 when a value is null or empty.
		if(offset == null || "".equals(offset)){
			offset = "0";
		}
		if(limit == null || "".equals(limit)){
			limit = "20";
		}
		
		params += "?offset=" + offset + "&limit=" + limit;
		String infoString = BASE_URL + "/users/tweets_at_me" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 系统通知
	 */
	public static String getSystemNotices(Activity activity, String page) {
		String result = null;
		String params = "";
		
		// A null or empty page becomes 0, so the first request is ?page=0.
		if(page == null || "".equals(page)){
			page = "0";
		}
		
		params += "?page=" + page;
		String infoString = BASE_URL + "/letters/system_letters_json" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 微贴详情
	 */
	public static String getMessageDetail(Activity activity, String id) {
		String result = null;
		// The id is appended as the final path segment with no check or encoding.
		String infoString = BASE_URL + "/messages/show_json/" + id;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 我收藏的微贴
	 */
	public static String getFavoriteDaily(Activity activity,String offset, String limit) {
		String result = null;
		String params = "";
		
		// Null or empty paging values default to offset 0 and limit 20.
		if(offset == null || "".equals(offset)){
			offset = "0";
		}
		if(limit == null || "".equals(limit)){
			limit = "20";
		}
		
		params += "?offset=" + offset + "&limit=" + limit;
		String infoString = BASE_URL + "/users/tweets_likes" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 首页私信，显示最新人员
	 */
	public static String getPrivateMessage(Activity activity, String page) {
		String result = null;
		String params = "";
		
		// Paging is by page number rather than offset and limit; a null or empty page defaults to
		// 0.
		if(page == null || "".equals(page)){
			page = "0";
		}
		
		params += "?page=" + page;
		String infoString = BASE_URL + "/letters/home_json" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 与某人的私信,显示条目
	 */
	public static String getPrivateMessageDetail(Activity activity, String id, String page) {
		String result = null;
		// The id is a path segment before the page query; the page defaults to 0.
		String params = "/"+id;
		
		if(page == null || "".equals(page)){
			page = "0";
		}
		
		params += "?page=" + page;
		String infoString = BASE_URL + "/letters/list_json" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 获取回复我的微贴
	 */
	public static String getReplyMessages(Activity activity, String page) {
		String result = null;
		// params starts with a slash, so the address ends in /?page=N rather than ?page=N.
		String params = "/";
		
		if(page == null || "".equals(page)){
			page = "0";
		}
		
		params += "?page=" + page;
		String infoString = BASE_URL + "/users/tweets_remarks" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 我的关注
	 */
	public static String getSubscriptionMyList(Activity activity, String page) {
		String result = null;
		String params = "";
		
		// A null or empty page defaults to 0.
		if(page == null || "".equals(page)){
			page = "0";
		}
		
		params += "?page=" + page;
		String infoString = BASE_URL + "/users/follows_json" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 我的粉丝、我关注的（加followings表示显示我关注的）
	 */
	public static String getSubscriptionFansList(Activity activity, String id, String page, boolean followings) {
		String result = null;
		String params = "";
		
		// The id segment is added only when an id is given.
		if(id == null || "".equals(id)){
			
		}else{
			params += "/" + id;
		}
		
		if(page == null || "".equals(page)){
			page = "0";
		}
		
		// When followings is false, the followings key is omitted entirely rather than sent as
		// false; when true, it is appended as followings=true.
		if(followings){
			params += "?page=" + page +"&followings="+followings;
		}else{
			params += "?page=" + page;
		}
		String infoString = BASE_URL + "/users/people_json" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 加载热门分类
	 */
	public static String getHotType(Activity activity) {
		String result = null;
		// Fixed GET with no parameters.
		String infoString = BASE_URL + "/messages/classifies";
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 *最热微贴 
	 */
	public static String getHotMessageByType(Activity activity, String id, String offset, String limit) {
		String result = null;
		String params = id;
		
		// Null or empty paging defaults to offset 0, but the limit default here is 30 rather than
		// the 20 used by the other paged calls.
		if(offset == null || "".equals(offset)){
			offset = "0";
		}
		if(limit == null || "".equals(limit)){
			limit = "30";
		}
		
		params += "?offset=" + offset + "&limit=" + limit;
		String infoString = BASE_URL + "/messages/classify_message/" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString);
		return result;
	}
	
	/**
	 * 显示验证码图片
	 */
	public static InputStream getShowCaptchaImage(Activity activity, String time) {
		String params = "";
		
		// A supplied time is sent unchanged as the value of the _ query key; only a null or empty
		// one is replaced before the query is built.
		if(time == null || "".equals(time)){
			time = ""+new Random(Integer.MAX_VALUE);
		}
		
		params += "?_=" + time;
		String infoString = BASE_URL + "/users/show_captcha_image"+ params;
		// Uses the stream helper, so the caller receives the raw response stream instead of a
		// string.
		InputStream in = JsonParseToString.getInputStreamWebServiceGet(activity, infoString);
		return in;
	}
	
	/**
	 * 获取图片
	 */
	public static void getImage(Activity activity, String id, String size, String fileName) {
		if(size == null || "".equals(size)){
			
		}
		// Uses its own host rather than BASE_URL. The id and size are joined by a dot, and the
		// helper's result is not passed back to the caller.
		String infoString = "http://img.service.example/pic/get/" + id +"."+size;
		JsonParseToString.getPicuteWebServiceGet(activity, infoString);
	}
	
	/**
	 * 请求创建话题
	 */
	public static String createTopic(Activity activity, String channelName, String level) {
		String result = null;
		// Both values are sent as form fields, not in the address.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", channelName);
		params.put("level", level);
		String infoString = BASE_URL + "/channels/create";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 注册
	 */
	public static String register(Activity activity, String email, String password,
			String passwordConfirm, String captcha) {
		String result = null;
		// The captcha is posted in the same form as the three credential fields.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user[email]", email);
		params.put("user[password]", password);
		params.put("user[password_confirmation]", passwordConfirm);
		params.put("captcha", captcha);
		String infoString = BASE_URL + "/users";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 重置密码
	 */
	public static String resetPassword(Activity activity, String email) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user[email]", email);
		// Sends the same request as forgetPassword: the same endpoint and the same single email
		// field.
		String infoString = BASE_URL + "/send_reset_password_link";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 发送私信
	 */
	public static String sendPrivateMessage(Activity activity, String id, JSONObject json) {
		String result = null;
		// The id is a path segment and the JSON object becomes the request body through the JSON
		// POST helper.
		String infoString = BASE_URL + "/letters/talk/" + id;
		result = JsonParseToString.getStingWebServicePostJson(activity, infoString,
				json);
		return result;
	}
	
	/**
	 * 发送私信（name=true）
	 */
	public static String sendPrivateMessageWithName(Activity activity, String id, JSONObject json) {
		String result = null;
		// Identical to sendPrivateMessage except for the added name=true query pair.
		String infoString = BASE_URL + "/letters/talk/" + id + "?name=true";
		result = JsonParseToString.getStingWebServicePostJson(activity, infoString,
				json);
		
		return result;
	}
	
	/**
	 * 回复微贴
	 */
	public static String replyMessage(Activity activity, String id, JSONObject json) {
		String result = null;
		// The id selects the message in the path; the JSON object is the posted body.
		String infoString = BASE_URL + "/messages/remark/" + id;
		result = JsonParseToString.getStingWebServicePostJson(activity, infoString,
				json);
		return result;
	}
	
	/**
	 * 发布新微贴
	 */
	public static String postDaily(Activity activity, String id, JSONObject json) {
		String result = null;
		// The id selects the channel in the path; the JSON object carries the new post.
		String infoString = BASE_URL + "/channels/tweet/" + id;
		result = JsonParseToString.getStingWebServicePostJson(activity, infoString,
				json);
		return result;
	}
	
	/**
	 * 删除回复提问：参数：message_id、remark_id
	 */
	public static String deleteReplyMessage(Activity activity, String message_id, String remark_id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("message_id", message_id);
		params.put("remark_id", remark_id);
		// The message id forms the path, and remark_id is appended as a query value only when it
		// is non-empty. The POST passes null in place of a form map, so the ids travel only in the
		// address.
		String id = message_id;
		if(remark_id == null || "".equals(remark_id)){
			
		}else{
			id += "?remark_id="+remark_id;
		}
		String infoString = BASE_URL + "/messages/delete_remark/" + id;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 删除私信：参数：user_id
	 */
	public static String deletePrivateMessages(Activity activity, String user_id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", user_id);
		// The user id travels only in the path; the POST passes null for the form map.
		String infoString = BASE_URL + "/letters/delete_user/" + user_id;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 删除私信：参数：letter_id
	 */
	public static String deletePrivateMessage(Activity activity, String letter_id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("letter_id", letter_id);
		// The letter id travels only in the path; the POST passes null for the form map.
		String infoString = BASE_URL + "/letters/delete/" + letter_id;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 忘记密码
	 */
	public static String forgetPassword(Activity activity, String email) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user[email]", email);
		String infoString = BASE_URL + "/send_reset_password_link";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 初次进入，初始化首页
	 */
	public static String initFirstPages(Activity activity, String name, String channels) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		// Both values go as form fields; channels is passed through as one string, with no
		// splitting or encoding here.
		params.put("name", name);
		params.put("channels", channels);
		String infoString = BASE_URL + "/channels/create_init";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 删除系统通知
	 */
	public static String deleteSystemMessage(Activity activity, String id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		// The id travels only in the path, with a null form map.
		String infoString = BASE_URL + "/letters/delete_system_letter/" + id;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 点赞
	 */
	public static String favoriteMessage(Activity activity, String id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		// The message id travels only in the path, with a null form map.
		String infoString = BASE_URL + "/messages/like/" + id;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 取消赞
	 */
	public static String unfavoriteMessage(Activity activity, String id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		// Mirrors favoriteMessage, but uses the unlike path.
		String infoString = BASE_URL + "/messages/unlike/" + id;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 转发
	 */
	public static String retweetMessage(Activity activity, String message_id,String channel_id, JSONObject json) {
		String result = null;
		// The message id is in the path and the channel id is in the query, neither encoded; the
		// JSON object is the body.
		String infoString = BASE_URL + "/messages/retweet/" + message_id+"?channel_id="+channel_id;
		result = JsonParseToString.getStingWebServicePostJson(activity, infoString,
				json);
		return result;
	}
	
	/**
	 * 订阅某话题：关注话题
	 */
	public static String subscriptionTopic(Activity activity, String channel_id,String new_id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", channel_id);
		params.put("new_id", new_id);
		// The channel id always forms the path; new_id is added as a query value only when it is
		// non-empty. The POST body map is null.
		String subString = "/"+channel_id;
		if(new_id == null || "".equalsIgnoreCase(new_id)){
		}else{
			subString += "?new_id="+new_id;
		}
		String infoString = BASE_URL + "/channels/follow"+subString;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 取消订阅某话题：取消话题
	 */
	public static String cancelSubscriptionTopic(Activity activity, String channel_id,String old_id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", channel_id);
		params.put("old_id", old_id);
		// Mirrors subscriptionTopic, using old_id and the unfollow path.
		String subString = "/"+channel_id;
		if(old_id == null || "".equalsIgnoreCase(old_id)){
		}else{
			subString += "?old_id="+old_id;
		}
		String infoString = BASE_URL + "/channels/unfollow"+subString;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 修改话题
	 */
	public static String updateTopicInfo(Activity activity, String topicId,String name, String level, String tags) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		// Each field is added only when it is non-empty, so unchanged fields are left out. If all
		// three are empty, an empty map is posted. The topic id travels in the path.
		if(name == null || "".equals(name)){
			
		}else{
			params.put("channel[name]", name);
		}
		
		if(level == null || "".equals(level)){
			
		}else{
			params.put("level", level);
		}
		
		if(tags == null || "".equals(tags)){
			
		}else{
			params.put("tags", tags);
		}
		
		String infoString = BASE_URL + "/channels/update/"+topicId;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 修改用户信息
	 */
	public static String updateUserInfo(Activity activity, String name, String email,String intro,String tags) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		// Name and email are skipped when null or empty.
		if(name == null || "".equals(name)){
			
		}else{
			params.put("user[name]", name);
		}
		
		if(email == null || "".equals(email)){
			
		}else{
			params.put("user[email]", email);
		}
		
		// Intro and tags are skipped only when null, so an empty string is still sent for them.
		if(intro == null){
			
		}else{
			params.put("user[intro]", intro);
		}
		
		if(tags == null){
			
		}else{
			params.put("tags", tags);
		}
		
		String infoString = BASE_URL + "/users/update";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 修改用户头像
	 */
	public static String updateUserInfoFace(Activity activity, String face) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		// Posts to the same update endpoint as updateUserInfo but with only the face field; a null
		// or empty face posts an empty map.
		if(face == null || "".equals(face)){
			
		}else{
			params.put("user[face]", face);
		}
		String infoString = BASE_URL + "/users/update";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 删除话题
	 */
	public static String deleteTopic(Activity activity, String id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		// The id travels only in the path, with a null form map.
		String infoString = BASE_URL + "/channels/delete/" + id;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 删除微贴
	 */
	public static String deleteDaily(Activity activity, String id) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		// The id travels only in the path, with a null form map.
		String infoString = BASE_URL + "/messages/delete/" + id;
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		return result;
	}
	
	/**
	 * 反馈
	 */
	public static String feedback(Activity activity, String content, String feedback_type) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		// Both values are sent as form fields without checks.
		params.put("content", content);
		params.put("feedback_type", feedback_type);
		String infoString = BASE_URL + "/feedbacks/create_json";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				params);
		return result;
	}
	
	/**
	 * 获取软件信息
	 */
	public static String getSoftwareInfo(Activity activity, String client) {
		String result = null;
		String params = "";
		// A null or empty client leaves off the client path segment.
		if(client == null || "".equals(client)){
			
		}else{
			params = "/"+client;
		}
		String infoString = BASE_URL + "/app/version" + params;
		result = JsonParseToString.getStingWebServiceGet(activity, infoString
				);
		return result;
	}
	
	/**
	 * 获取信鸽消息
	 */
	public static String getNotification() {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "service");
		params.put("ssact", "getPastMediaReport");
		// Takes no Activity and calls the plain getStingWebService helper with a null parameter
		// map.
		String infoString = BASE_URL
				+ "/index.php?action=message&ssact=getAndroidNotification";
		result = JsonParseToString.getStingWebService(infoString, null);
		String message = null;
		// The response is read as a JSON array, and the message of its first element is logged. An
		// empty array or missing field raises JSONException, which is printed and ignored. The raw
		// string is returned in every case.
		if (result != null) {
			JSONArray loginObject;
			try {
				loginObject = new JSONArray(result);
				JSONObject temp = (JSONObject) loginObject.get(0);
				message = temp.getString("message");
				System.out.println("***message=" + message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 上传图片
	 */
	public static String uploadPicture(Activity activity, byte[] picture) {
		String result = null;
		// The picture bytes go under the form key image, and are sent through the form-upload
		// helper to a separate picture host.
		HashMap<String, byte[]> params = new HashMap<String, byte[]>();
		params.put("image", picture);

		String infoString = "http://pic.service.example:81/pic/set";
		result = JsonParseToString.getStingWebServicePostForm3(activity,
				infoString, params);
		// Both branches return the same value, so a null result from the helper reaches the caller
		// as null.
		if (result == null) {
			return result;
		}
		return result;
	}

	/**
	 * 获得古老的服务器端apk版本
	 */
	public static String getServeVersion(Activity activity) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "service");
		params.put("ssact", "getPastMediaReport");
		// The action values are carried in the address query, and the POST passes null for the
		// form map.
		String infoString = BASE_URL
				+ "/index.php?action=service&ssact=getAndroidVersion";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		String version = null;
		String durl = null;
		// Expects a JSON object and logs its version and downloadURL fields. A parse failure is
		// printed, and the raw result is still returned.
		if (result != null) {
			JSONObject loginObject;
			try {
				loginObject = new JSONObject(result);
				version = loginObject.getString("version");
				durl = loginObject.getString("downloadURL");
				System.out.println("***apk version=" + version + ",apk url="
						+ durl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获得古老的服务器端数据库版本
	 */
	public static String getServeDatabaseVersion(Activity activity) {
		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "service");
		params.put("ssact", "getPastMediaReport");
		// Same request pattern as getServeVersion, with a different ssact value in the query.
		String infoString = BASE_URL
				+ "/index.php?action=service&ssact=getDBVersion";
		result = JsonParseToString.getStingWebServicePost(activity, infoString,
				null);
		String dbVersion = null;
		String durl = null;
		// Expects a JSON array and logs dbVersion and dbUrl from its first element. An empty array
		// or missing key raises JSONException, which is caught, and the raw result is returned.
		if (result != null) {
			JSONArray loginObject;
			try {
				loginObject = new JSONArray(result);
				JSONObject temp = (JSONObject) loginObject.get(0);
				dbVersion = temp.getString("dbVersion");
				durl = temp.getString("dbUrl");
				System.out.println("***db version=" + dbVersion + ",apk url="
						+ durl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
