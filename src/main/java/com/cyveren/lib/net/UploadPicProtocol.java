/*
 * Changes only the Content-Type: it names the BOUNDARY made when the object is built.
 */
package com.cyveren.lib.net;

import android.content.Context;

import java.util.List;

/**
 * A multipart/form-data request; subclasses write the parts into getCallbackPostParam with these
 * separators.
 */
public class UploadPicProtocol extends Protocol {

	protected List<FormFile> files;
	/**
	 * The boundary is fixed per instance, so the header and the separators written into the body
	 * match.
	 */
	protected String BOUNDARY = "----CyverenFormBoundary" + Long.toHexString(System.currentTimeMillis());
	protected String end = "\r\n";
	protected String twoHyphens = "--";

	public UploadPicProtocol(Context c, String url, Param p, Param pHeader, List<FormFile> files, boolean quickAck,
			int cache_level) {
		super(c, url, p, pHeader, quickAck, cache_level);
		this.files = files;
	}

	@Override
	protected String getContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}
}
