/*
 * Builds the app's signed, form-encoded API requests on top of Protocol. getCacheKey hashes the
 * URL and parameters, getCallbackPostParam signs the parameters through ProtocolHelper and
 * URL-encodes each value into the body, and onException reports failures to ErrorLog before
 * passing them to the base class.
 */
package com.cyveren.ingredientspedia.webapi;

import android.content.Context;

import com.cyveren.lib.analytics.ErrorLog;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class CyverenProtocol extends Protocol {

	public CyverenProtocol(Context c, String url, Param p, Param pHeader,
			boolean quickAck, int cache_level) {
		super(c, url, p, pHeader, quickAck, cache_level);
	}

	@Override
	public String getCacheKey() {
		Param p = new Param();

		p.append(getParam());
		// Dropping sign_ran and code means requests that differ only in those entries share one
		// MD5 over the URL plus the ascending parameter string.
		p.remove("sign_ran");
		p.remove("code");

		return Tools.MD5encode(getUrl() + p.toAscString());
	}

	@Override
	protected byte[] getCallbackPostParam() {
		try {
			Param p = getParam();
			// Signing happens when the body is built; any failure here is logged, passed to
			// onCallbackException, and the caller gets null.
			ProtocolHelper.signParam(getUrl(), p);
		
			Param newP = new Param();
			ArrayList<NameValuePair> l = p.toList();
			for (int i = 0; i < l.size(); i++) {
				String value = l.get(i).getValue();
				String name = l.get(i).getName();
				newP.append(name, URLEncoder.encode(value));
			}
			return newP.toString().getBytes("utf-8");
		} catch (Exception e) {
			Logger.w(e);
			onCallbackException(new IllegalArgumentException(
					"Get post param error !"));
		}
		return null;
	}
	
	@Override
	protected void onException(Exception e) {
		// Failures of the unread-message, broadcast, log and push endpoints are not uploaded; the
		// password is removed only from the new Param used for the report.
		if (!getUrl().contains("/user/unreadmsg")
				&& !getUrl().contains("app/broadcast")
				&& !getUrl().contains("/app/log")
				&& !getUrl().contains("/app/push")) {
			Param p = new Param();
			p.append(getParam());
			p.remove("password");
			ErrorLog.upload(this.context, getUrl() + "?" + p.toAscString(), e);
		}
		super.onException(e);
	}
}
