package com.sybelio.library.engine.http;

/**
 * Callbacks of one request, on the main thread. The tag is the request's path.
 */
public interface GetResourcesObserver {

	void onResourcesCompleted(String tag, CompletedResource completedResource);

	void onResourcesError(String tag, StatusMessage statusMessage);

	void onProgress(int percent, String tag);
}
