/*
 * Answers who is signed in by reading the login stored in DBUtil's FinalDb. Every question reloads
 * the first UserData row and attaches the first Profile row, and signing out empties both tables.
 * Nothing is cached, so a login saved elsewhere is seen on the next call.
 */
package com.solletia.kuaiwan.suanming.personal;

import android.content.Context;

import com.solletia.kuaiwan.suanming.bean.Profile;
import com.solletia.kuaiwan.suanming.bean.UserData;
import com.solletia.kuaiwan.suanming.data.DBUtil;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 登录账户: the UserData and Profile stored in DBUtil.getFinalDb
 */
public class Account {

	public static boolean isLogin(Context context) {
		String sessionId = getSessionId(context);
		// Signed in means a stored session id that is neither null nor empty.
		return sessionId != null && !sessionId.equals("");
	}

	/**
	 * @return the stored UserData with its profile, or null when signed out
	 */
	public static UserData getUserData(Context context) {
		FinalDb db = DBUtil.getFinalDb(context);
		List<UserData> list = db.findAll(UserData.class);
		if (list == null || list.isEmpty()) {
			return null;
		}
		// Only the first row counts; LoginActivity clears the table before saving, so at most one
		// row is expected.
		UserData userData = list.get(0);
		List<Profile> profiles = db.findAll(Profile.class);
		if (profiles != null && !profiles.isEmpty()) {
			userData.setProfile(profiles.get(0));
		}
		return userData;
	}

	public static long getUserId(Context context) {
		UserData userData = getUserData(context);
		// 0 stands for no stored user.
		return userData == null ? 0 : userData.getUser_id();
	}

	public static String getSessionId(Context context) {
		UserData userData = getUserData(context);
		return userData == null ? null : userData.getSession_id();
	}

	public static void signOut(Context context) {
		FinalDb db = DBUtil.getFinalDb(context);
		db.deleteAll(UserData.class);
		db.deleteAll(Profile.class);
	}
}
