/*
 * Subclasses receive a POST result on the handler's thread. The Bundle's success flag chooses
 * between onPostCompleted and onPostFailed, and both get the text stored under "http_response".
 */
package jp.ralrarel.android;

import android.os.Handler;
import android.os.Message;

// 通信結果をUIスレッドで受け取るハンドラ
public abstract class HttpPostHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		String response = msg.getData().getString("http_response");
		if (msg.getData().getBoolean("http_post_success")) {
			onPostCompleted(response);
		} else {
			onPostFailed(response);
		}
	}

	public abstract void onPostCompleted(String response);

	public abstract void onPostFailed(String response);
}
