/*
 * Collects form fields, then posts them on a background thread as URL-encoded UTF-8 and hands the
 * outcome to an HttpPostHandler as a Message. Parameters must be added before execute, because
 * doInBackground reads post_params once. Only an HTTP 200 counts as success. Any other status
 * passes the error body with success false, and an exception passes its toString, also with
 * success false.
 */
package jp.ralrarel.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// フォーム形式(UTF-8)でPOSTし、結果をハンドラに渡す
public class HttpPostTask extends AsyncTask<Void, Void, Void> {
	private String url;
	private HttpPostHandler ui_handler;
	private StringBuilder post_params = new StringBuilder();

	public HttpPostTask(Activity activity, String url, HttpPostHandler handler) {
		this.url = Util.serverUrl(activity, url);
		this.ui_handler = handler;
	}

	public void addPostParam(String name, String value) {
		try {
			// The '&' goes only between entries, so adding a=1 and then b=2 gives "a=1&b=2". A
			// null value is sent as empty text, giving "name=".
			if (post_params.length() > 0) post_params.append('&');
			post_params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void execute() {
		super.execute();
	}

	@Override
	protected Void doInBackground(Void... unused) {
		boolean success = false;
		String response = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(post_params.toString().getBytes("UTF-8"));
			}
			success = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			// On a non-200 status the error stream can be null, so the read loop checks for it and
			// the response stays empty.
			InputStream in = success ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) != -1;) body.write(buf, 0, n);
			response = body.toString("UTF-8");
		} catch (Exception e) {
			success = false;
			response = e.toString();
		} finally {
			if (conn != null) conn.disconnect();
		}
		// The message is built after the finally block, so the handler gets exactly one message
		// per run, whether the request worked or not.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("http_post_success", success);
		bundle.putString("http_response", response);
		message.setData(bundle);
		ui_handler.sendMessage(message);
		return null;
	}
}
