package com.cyveren.lib.net;

/**
 * A JPEG picture sent as a file part.
 */
public class ImageItem extends FormFile {

	public ImageItem(String fileName, byte[] data, String formName) {
		// The type is always image/jpeg, whatever the bytes hold.
		super(fileName, data, formName, "image/jpeg");
	}
}
