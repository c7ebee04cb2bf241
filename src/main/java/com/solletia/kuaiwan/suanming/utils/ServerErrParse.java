/*
 * Turns a server error code into a Chinese message for the user. Any unknown code is returned
 * unchanged, and a null activity returns null without the code being read.
 */
package com.solletia.kuaiwan.suanming.utils;

import android.app.Activity;
import android.content.Intent;

import com.solletia.kuaiwan.suanming.constants.Config;
import com.solletia.kuaiwan.suanming.personal.Account;

/**
 * 服务端错误码解析类
 *
 */
public class ServerErrParse {
	public static String errparse(String ErrorCode,Activity context){
		if(context==null){
			return null;
		}else{
			// Codes are matched exactly and case-sensitively; with a non-null activity, a null
			// code throws at this equals call.
			if(ErrorCode.equals("ERR.REQ_PARAM_INVALID")){
				ErrorCode="参数错误";
			}else if(ErrorCode.equals("ERR.SYSTEM_ERROR")){
				ErrorCode="系统错误";
			}else if(ErrorCode.equals("ERR.ERR.INVAILD_ARGS")){
				ErrorCode="图片内容为空";
			}else if(ErrorCode.equals("ERR.IMG_SIZE_REACH_LIMIT")){
				ErrorCode="图片不能超过2Mb";
			}else if(ErrorCode.equals("ERR.UPLOAD_ERR")){
				ErrorCode="图片存储错误";
			}else if(ErrorCode.equals("ERR.USER_NOT_EXIST")){
				ErrorCode="用户不存在";
			}else if(ErrorCode.equals("ERR.WRONG_PASSWORD")){
				ErrorCode="密码错误";
			}else if(ErrorCode.equals("ERR.EMAIL_NOT_VERIFIED")){
				ErrorCode="邮箱没有验证";
			}else if(ErrorCode.equals("ERR.USERNAME_INVALID")){
				ErrorCode="用户名格式错误";
			}else if(ErrorCode.equals("ERR.EMAIL_INVALID")){
				ErrorCode="邮箱格式错误";
			}else if(ErrorCode.equals("ERR.PASSWORD_INVALID")){
				ErrorCode="密码格式错误";
			}else if(ErrorCode.equals("ERR.USERNAME_EXIST")){
				ErrorCode="用户名已被注册过了";
			}else if(ErrorCode.equals("ERR.EMAIL_EXIST")){
				ErrorCode="邮箱已被注册过了";
			}else if(ErrorCode.equals("ERR.EMAIL_NOT_BIND")){
				ErrorCode="邮箱未绑定";
			}else if(ErrorCode.equals("ERR.NOT_LOGIN")){
				// Besides returning the message, a not-logged-in code signs the account out,
				// broadcasts Config.ACTION_RELOGIN and finishes the passed activity, so the caller
				// should not keep using that activity afterwards.
				ErrorCode="请重新登录";
				Account.signOut(context);
				Intent intent=new Intent();
				intent.setAction(Config.ACTION_RELOGIN);
				context.sendBroadcast(intent);
				context.finish();
			}
			return ErrorCode;
		}
		
	}
}
