package com.sybelio.library.engine.http;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One OkHttpClient for every request of the SDK. execute blocks, so callers run it off the main
 * thread.
 */
public class HttpManager {
	private static final OkHttpClient sClient = new OkHttpClient();

	public static Response execute(Request.Builder builder) throws IOException {
		return sClient.newCall(builder.build()).execute();
	}
}
