/*
 * Runs the analytics upload on a new background thread, at most one at a time per shared instance.
 * start checks and sets working; upload gathers records through Analytics.onUpload and wraps them
 * with client and device fields. The JSON goes out through WebAPI.getAnalytics, and local records
 * are deleted only after a successful result. working is cleared when there is nothing to send, on
 * success, on failure and on a JSON error, so a later start can run again.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.ingredientspedia.WebAPI;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送服务器
 *
 */
public class SendLogData {
	
	private static SendLogData instance;
	@SuppressWarnings("unused")
	private boolean working;
	
	private SendLogData(){
		
	}
	
	public static SendLogData getInstance(){
		if(instance == null){
			instance = new SendLogData();
		}
		return instance;
	}
	
	public void start(final Context context) {
		// A call made while an upload is in progress is ignored, not queued.
		if(!working){
			working = true;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					upload(context);
				}
			}).start();
		}
	}
	
	/**
	 * 上传统计日志，成功后删除本地记录
	 * @param context
	 */
	private void upload(final Context context) {
		JSONArray array = Analytics.onUpload(context);
		// With nothing stored, no request is made.
		if (array.length() == 0) {
			working = false;
			return;
		}
		
		try {
			JSONObject json = new JSONObject();
			json.put("client", WebAPI.CLIENT_ID);
			json.put("imei", WebAPI.imei);
			json.put("mac", WebAPI.mac);
			json.put("channel", WebAPI.CHANNEL);
			json.put("device", WebAPI.MODULE);
			json.put("sdk", WebAPI.SDK);
			json.put("log", array);
			String log = json.toString();
			Protocol p = WebAPI.getAnalytics(context, log);
			p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
				@Override
				public void onResult(Bean bean) {
					// Because deletion waits for the server's answer, records from a failed
					// attempt stay on disk for the next one.
					Analytics.onDelete(context);
					working = false;
				}
				
				@Override
				public void onException(Exception e) {
					
					Logger.w(e);
					working = false;
					return;
				}
			});
		} catch (JSONException e) {
			Logger.w(e);
			working = false;
			return;
		}
	}

}
