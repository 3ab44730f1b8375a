/*
 * Posts a multipart form to a base host plus a path on AsyncTask's thread pool and reports the
 * outcome to a GetResourcesObserver, using the path as the tag. The form pairs are built on the
 * caller's thread. The call and the body read run in the background. The result crosses to
 * onPostExecute as either a CompletedResource or a StatusMessage. VoiceScoreManager supplies both
 * the host and the path.
 */
package com.sybelio.library.engine.http;

import android.os.AsyncTask;

import com.sybelio.library.engine.utils.Utils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts an upload's pairs off the main thread and reports the outcome on the main thread.
 */
public class UploadResourceRequest {

	/**
	 * Supplies the host that the path is appended to and the value of the Cookie header.
	 */
	public interface BaseInfoRequest {
		String getCookies();

		String getBaseHost();

		String getSecretKey();

		boolean ifNeedAnd();
	}

	private static UploadResourceRequest sInstance;

	/**
	 * The instance is created lazily under the class lock. It has no fields, so callers share no
	 * state through it.
	 */
	public static synchronized UploadResourceRequest getInstance() {
		if (sInstance == null) {
			sInstance = new UploadResourceRequest();
		}
		return sInstance;
	}

	/**
	 * Only a 200 answer completes, with its body; any other code or a failed call is an error.
	 */
	public void getUploadResource(final BaseInfoRequest baseInfo, final String path,
			final GetResourcesObserver observer, UploadApiParameter parameter) {
		// buildParameter runs before the task starts, so an exception it throws reaches the caller
		// directly and never reaches the observer.
		final UploadResourceParams params = parameter.buildParameter();
		// The thread pool lets several uploads run at once instead of queuing behind other
		// AsyncTasks on the serial default executor.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... voids) {
				try {
					Request.Builder builder = new Request.Builder().url(baseInfo.getBaseHost() + path)
							.post(params.build());
					// A null or an empty cookie sends no Cookie header.
					if (!Utils.isStringEmpty(baseInfo.getCookies())) {
						builder.header("Cookie", baseInfo.getCookies());
					}
					// This blocks the pool thread until the server answers.
					Response response = HttpManager.execute(builder);
					try {
						// Only exactly 200 counts as success, so a 201 or a 204 becomes the error
						// "HTTP 201" or "HTTP 204".
						if (response.code() == 200) {
							return new CompletedResource(response.body().string());
						}
						return new StatusMessage("HTTP " + response.code());
					} finally {
						// Closing in finally releases the connection on both branches; it runs
						// after body().string() has already read the whole body.
						response.close();
					}
				} catch (Exception e) {
					// Catching Exception also covers a failure while reading the body, so every
					// return value is one of the two types.
					return new StatusMessage(e.toString());
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// Anything that is not a CompletedResource is a StatusMessage, because
				// doInBackground returns nothing else.
				if (result instanceof CompletedResource) {
					observer.onResourcesCompleted(path, (CompletedResource) result);
				} else {
					observer.onResourcesError(path, (StatusMessage) result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
