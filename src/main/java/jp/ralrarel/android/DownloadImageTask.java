/*
 * Downloads an image in the background from a URL built by Util.serverUrl, checks that the bytes
 * decode as a bitmap, and writes those same bytes to the app's private file storage under
 * save_path. Then, on the UI thread, it shows the bitmap and reports the outcome. doInBackground
 * returns null on any failure. onPostExecute turns that null into "error" and a bitmap into
 * "downloaded" for the listener.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 画像をダウンロードしてファイルに保存し、ImageViewに表示する
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	String id;
	ImageView iv;
	Context context;
	String save_path;
	QListener q;

	public DownloadImageTask(String id, ImageView iv, Context context, String save_path, QListener q) {
		this.id = id;
		this.iv = iv;
		this.context = context;
		this.save_path = save_path;
		this.q = q;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Util.serverUrl(context, urls[0])).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status other than 200 ends the task with null, so nothing is written and the
			// listener gets "error".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) body.write(buf, 0, n);
			}
			byte[] data = body.toByteArray();
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The decode check comes before the write, so a response that is not an image never
			// reaches the file. The raw downloaded bytes are stored, not a re-encoded bitmap.
			if (bmp == null) return null;
			try (FileOutputStream out = context.openFileOutput(save_path, Context.MODE_PRIVATE)) {
				out.write(data);
			}
			return bmp;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp != null && iv != null) iv.setImageBitmap(bmp);
		if (q != null) {
			Object[] obj = { bmp != null ? "downloaded" : "error" };
			q.sendQ(obj);
		}
	}
}
