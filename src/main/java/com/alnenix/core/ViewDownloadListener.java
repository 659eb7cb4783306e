/*
 * WebView download listener that does not download; it hands the URL to an activity able to view
 * it through an ACTION_VIEW intent.
 */
package com.alnenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

public class ViewDownloadListener implements DownloadListener {

	public Context context;

	public ViewDownloadListener(Context context) {
		this.context = context;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		if (context == null) {
			// Without a context the download request is ignored.
			return;
		}

		// Any failure, such as no activity matching the intent, is swallowed silently.
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent( "android.intent.action.VIEW", uri);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
