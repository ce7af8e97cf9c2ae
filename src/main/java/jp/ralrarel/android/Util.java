/*
 * Static helpers: an MD5 hex digest of a string, and rewriting a URL onto a server set in
 * preferences.
 */
package jp.ralrarel.android;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	// 文字列のMD5（小文字の16進）
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(s.getBytes("UTF-8"))) {
				// & 0xff turns the signed byte into 0–255, so every byte becomes two hex digits
				// and the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	// 設定"SERVER"があれば、URLのスキームとホストをそのサーバーに置き換える（パスとクエリはそのまま）
	public static String serverUrl(Context context, String url) {
		String server = context.getSharedPreferences("ralrarel", Context.MODE_PRIVATE).getString("SERVER", "");
		if (server.equals("")) return url;
		int path = url.indexOf('/', url.indexOf("//") + 2);
		return server + (path == -1 ? "" : url.substring(path));
	}
}
