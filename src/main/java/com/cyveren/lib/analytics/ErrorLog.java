/*
 * Sends an error report to the server through WebAPI.getAppLog, built from either an exception or
 * a free text and serialized by ErrorLogBean.toString. Nothing is sent while Logger.DEBUG is set.
 * Both callbacks ignore the outcome, so a report is sent once with no retry and no feedback.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.ingredientspedia.WebAPI;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

public class ErrorLog {
	/**
	 * 发送错误到服务器
	 * @param context
	 * @param url
	 * @param e
	 */
	public static void upload(Context context,String url,Exception e) {
		if (!Logger.DEBUG) {
			ErrorLogBean eb = new ErrorLogBean(url,e);
			// An empty callback still has to be passed; a failed send is dropped here.
			WebAPI.getAppLog(context, eb.toString()).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
				@Override
				public void onResult(Bean b) {
				}
				
				@Override
				public void onException(Exception e) {
					return;
				}
			});
		}
	}
	
	public static void upload(Context context,String url,String info) {
		if (!Logger.DEBUG) {
			ErrorLogBean eb = new ErrorLogBean(url,info);
			WebAPI.getAppLog(context, eb.toString()).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
				@Override
				public void onResult(Bean b) {
				}
				
				@Override
				public void onException(Exception e) {
					return;
				}
			});
		}
	}
}
