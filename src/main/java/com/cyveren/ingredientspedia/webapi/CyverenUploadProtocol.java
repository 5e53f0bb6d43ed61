/*
 * Sends signed parameters plus files as a multipart/form-data body on top of UploadPicProtocol.
 * getCallbackPostParam signs the parameters through ProtocolHelper, then writes one
 * boundary-delimited part per parameter and one part per FormFile with its form name, filename and
 * content type followed by the raw bytes. It closes the body with the final boundary. getCacheKey
 * and onException follow the same rules as CyverenProtocol, apart from which URLs get reported.
 */
package com.cyveren.ingredientspedia.webapi;

import android.content.Context;

import com.cyveren.lib.analytics.ErrorLog;
import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.UploadPicProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

public class CyverenUploadProtocol extends UploadPicProtocol {

	public CyverenUploadProtocol(Context c, String url, Param p,
			Param pHeader, List<FormFile> files, boolean quickAck,
			int cache_level) {
		super(c, url, p, pHeader, files, quickAck, cache_level);
	}

	@Override
	public String getCacheKey() {
		// Same key rule as CyverenProtocol: sign_ran and code are left out so that re-signed
		// requests still share a cache entry.
		Param p = new Param();

		p.append(getParam());
		p.remove("sign_ran");
		p.remove("code");
	
		return Tools.MD5encode(getUrl() + p.toAscString());
	}

	@Override
	protected byte[] getCallbackPostParam() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The Param returned by signParam is what gets written, so whatever signing adds ends
			// up as ordinary form-data parts.
			Param p = ProtocolHelper
					.signParam(getUrl(), super.getParam());
			List<NameValuePair> pm = p.toList();
			for (NameValuePair pair : pm) {
				dos.write(("--" + BOUNDARY + "\r\n" + "Content-Disposition: form-data; name=\""
						+ pair.getName() + "\"\r\n\r\n"
						+ pair.getValue()).getBytes());
				dos.write(end.getBytes());
			}
			
			// files may be null, giving a body with only parameter parts and the closing boundary.
			if (files != null) {
				for (FormFile f : files) {
					dos.write((twoHyphens + BOUNDARY + end
							+ "Content-Disposition: form-data;name=\""
							+ f.getFormname() + "\";filename=\""
							+ f.getFilname() + "\"" + end
							+ "Content-Type:" + f.getContentType() + end + end)
							.getBytes());
					dos.write(f.getData(), 0, f.getData().length);
					dos.write(end.getBytes());
				}
			}
			// The closing delimiter is the boundary followed by two hyphens; without it a
			// multipart parser cannot tell that the last part has ended.
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			dos.write(end_data);
			dos.flush();
		} catch (IOException e) {
			// An IOException is only logged, so the returned array holds whatever was written
			// before the failure.
			Logger.w(e);
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
				Logger.w(e);
			}
		}
		return baos.toByteArray();
	}
	
	@Override
	protected void onException(Exception e) {
		// The password is removed from the reported copy only; unlike CyverenProtocol, every URL
		// gets reported.
		Param p = new Param();
		p.append(getParam());
		p.remove("password");
		ErrorLog.upload(this.context, getUrl() + "?" + p.toAscString(), e);
		super.onException(e);
	}
}
