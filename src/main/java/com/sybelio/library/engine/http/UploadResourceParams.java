/*
 * Wraps OkHttp's MultipartBody.Builder in form mode, adding text fields and file fields taken from
 * a path or a byte array. build() turns the collected parts into the body that
 * UploadResourceRequest posts.
 */
package com.sybelio.library.engine.http;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The pairs of a multipart/form-data upload, in the order they were added.
 */
public class UploadResourceParams {
	/**
	 * File parts carry only the generic binary content type.
	 */
	private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

	private MultipartBody.Builder mBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

	public void addStringPair(String name, String value) {
		mBuilder.addFormDataPart(name, value);
	}

	public void addFilePair(String name, String filePath) {
		File file = new File(filePath);
		// The part's filename is the file's own name without its directories, for example
		// take.opus for /data/take.opus.
		mBuilder.addFormDataPart(name, file.getName(), RequestBody.create(OCTET_STREAM, file));
	}

	public void addFilePair(String name, byte[] data) {
		// The byte variant has no file to name the part, so it uses the field name as the
		// filename.
		mBuilder.addFormDataPart(name, name, RequestBody.create(OCTET_STREAM, data));
	}

	public MultipartBody build() {
		// OkHttp refuses to build a multipart body that has no parts, so at least one pair must be
		// added before this is called.
		return mBuilder.build();
	}
}
