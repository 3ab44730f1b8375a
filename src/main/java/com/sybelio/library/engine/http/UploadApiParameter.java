/*
 * Builds the form pairs of one upload; the builder is called once, on the caller's thread, before
 * the request is posted.
 */
package com.sybelio.library.engine.http;

public interface UploadApiParameter {

	UploadResourceParams buildParameter();
}
