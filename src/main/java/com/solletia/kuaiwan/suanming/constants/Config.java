/*
 * Compile-time constants for the app: server base addresses and endpoint URLs derived from them,
 * account and feedback URLs, an action string, extras keys, content types and an app id.
 * MASTER_HOST and SERVER_HOST choose which base the derived endpoint constants use. All of them
 * are static final constant expressions, so Java inlines them into every class that reads them,
 * and a changed value takes effect only after those classes are recompiled.
 */
package com.solletia.kuaiwan.suanming.constants;

public class Config {
	
	public static final String MASTER_HOST = "https://web.fortune.example";
	
	public static final String MASTER_FORMAL = "https://web.fortune.example";
	public static final String MASTER_DEV = "http://192.168.59.72:7801";
	/**
	 * The three fate URLs are MASTER_HOST plus a path, so changing MASTER_HOST moves all of them.
	 */
	public static final String URL_MASTER_HOME = MASTER_HOST + "/yimian/fate/list/0/";
	public static final String URL_MASTER_KANXIANG = MASTER_HOST + "/yimian/api/fate/";
	public static final String URL_MASTER_COMMENT = MASTER_HOST + "/yimian/api/fate/comment/";
	
	
	public static final String SERVER_URL_DEV = "http://192.168.60.155:8900";
	public static final String SERVER_URL_FORMAL = "https://api.fortune.example";
	public static final String SERVER_URL_FORMAL_V2 = "https://api2.fortune.example";
	/**
	 * Chooses which server base the URL_ constants below use; for example, URL_SEND_MSG is
	 * SERVER_HOST followed by /msg/send/.
	 */
	public static final String SERVER_HOST = SERVER_URL_FORMAL_V2;
	
	/**
	 * These account and feedback URLs are absolute and do not follow SERVER_HOST.
	 */
	public static final String URL_LOGIN = "https://mobile.accounts.example/account/login/";
	public static final String URL_REGISTER = "https://mobile.accounts.example/account/register/";
	public static final String URL_FIND_PWD = "https://mobile.accounts.example/account/password/get/";
	/**
	 * Ends in the query parameter name, so callers append the session id value directly.
	 */
	public static final String URL_PROFILE_SELF = "https://mobile.accounts.example/account/profile/?session_id=";
	public static final String URL_EDIT_PROFILE = "https://mobile.accounts.example/account/edit/";
	public static final String URL_EDIT_AVATAR = "https://mobile.accounts.example/account/avatar/edit/";
	public static final String URL_FEEDBACK = "https://mdyn.feedback.example/browser/feedback/";
	
	
	public static final String URL_FRIEND_LIST = SERVER_HOST + "/user/friend/list/";
	public static final String URL_DAILY_PUSH = SERVER_HOST + "/android/push/";
	public static final String URL_USER_PROFILE = SERVER_HOST + "/user/profile/";
	public static final String URL_SUANMING = SERVER_HOST + "/physiognomy/";
	public static final String URL_FOLLOW = SERVER_HOST + "/user/follow/";
	public static final String URL_MSG_LIST = SERVER_HOST + "/msg/recentlist/";
	/**
	 * SendClient and RecvClient post an AES-encrypted data parameter to these two endpoints.
	 */
	public static final String URL_SEND_MSG = SERVER_HOST + "/msg/send/";
	public static final String URL_RECV_MSG = SERVER_HOST + "/msg/recv/";
	public static final String URL_NEARBY = SERVER_HOST + "/nearby/";

	public static final String ACTION_RELOGIN = "com.solletia.kuaiwan.suanming.RELOGINACTION";

	public static final int IMAGE_SIZE = 800;

	/**
	 * Key strings must stay identical on both sides that use them, so their values should not be
	 * changed.
	 */
	public static final String KEY_PATH = "key_path";
	public static final String KEY_CAMERA_POSITION = "camera_positoin";
	public static final String KEY_RESULT = "key_result";

	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_STREAM = "application/octet-stream";

	public static final String WECHAT_APPID = "YOUR_WECHAT_APPID";
}
