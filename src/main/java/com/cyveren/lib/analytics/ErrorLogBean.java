/*
 * Holds one error report and turns it into JSON for upload. The text constructor uses level 0 and
 * WebAPI.versionName. The exception constructor uses level 100, WebAPI.VER, and content made of
 * the message followed by the stack frames. toString gives the JSON text from toJson, and falls
 * back to a plain key/value string if building the JSON throws.
 */
package com.cyveren.lib.analytics;

import com.cyveren.ingredientspedia.WebAPI;
import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogBean extends Bean{
	private static final long serialVersionUID = -7478294690536613450L;

	public ErrorLogBean(String url,String info){
		this.url = url;
		// Level 0 marks a plain information report, against 100 for an exception.
		level = 0;
		content = info;
		time = getTime();
		ver = WebAPI.versionName;
		module = WebAPI.MODULE+" "+WebAPI.SDK;
	}
	
	public ErrorLogBean(String url,Exception exception){
		this.url = url;
		level = 100;
		time = getTime();
		ver = WebAPI.VER;
		module = WebAPI.MODULE+" "+WebAPI.SDK;
		// content holds the message followed by the stack trace.
		StringBuffer sb = new StringBuffer();
		// A null message is appended as the text "null".
		sb.append(exception.getLocalizedMessage());
		StackTraceElement[] traceElements = exception.getStackTrace();
		if(traceElements!=null){
			for(int i=0;i<traceElements.length;i++){
				// Frames are joined back to back with no separator between them.
				sb.append(traceElements[i]);
			}
		}
		content = sb.toString();
	}
	
	/**
	 * 客户端ID
	 */
	public int client_id = WebAPI.CLIENT_ID;
	
	/**
	 * 错误级别
	 */
	public int level  ;
	/**
	 * 应用模块名称
	 */
	public String module  ;
	
	/**
	 * 错误发生时间
	 */
	public String time;
	
	public String ver;
	
	public String url;
	
	/**
	 * 错误内容
	 */
	public String content;
	
	/**
	 * @see #toString()
	 */
	public JSONObject toJson() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("client_id", client_id);
		jsonObject.put("level", level);
		jsonObject.put("time", time);
		jsonObject.put("ver", ver);
		jsonObject.put("module", module);
		jsonObject.put("url", url);
		jsonObject.put("content", content);
		return jsonObject;
	}
	
	@Override
	public String toString() {
		String result;
		try {
			JSONObject jsonObject = toJson();
			result = jsonObject.toString();
		} catch (Exception e) {
			Logger.w(e);
			// The fallback text leaves out url.
			result = "client_id: "+ client_id +" level: "+level +" time: "+time+" ver: "+ver+" module: "+module+" content: "+content;
		}
		return result;
	}
	
	/**
	 * Formats the current moment in the default locale. The constructors call it once to stamp the
	 * report.
	 */
	public String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(new Date());
	}
	
}
