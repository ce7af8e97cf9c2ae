/*
 * Uploads a template image and its text fields to a server as a multipart POST on a background
 * thread, then reports the outcome to a Handler. The caller passes twenty strings in a fixed order
 * to execute. doInBackground turns them into form parts and returns the response body, or null
 * after a protocol or I/O error. onPostExecute then wraps that result in a Bundle on the UI
 * thread.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadAsyncTask extends AsyncTask<String, Void, String> {

	/**
	 * Optional. When it is null, the result is dropped.
	 */
	private Handler ui_handler = null;
	protected Context context;

    //------------------------------------------------------------
    //  コンストラクタ
    //------------------------------------------------------------
    public UploadAsyncTask(Handler handler, Context cn) {
    	ui_handler = handler;
    	context = cn;
    }

    @Override
    protected String doInBackground(String... params) {

        // The positions are fixed. Index 0 is an image path or content URI, index 1 goes through
        // Util.serverUrl, 2 to 14 are form values, 15 is an optional photo path ("" for none), and
        // 16 to 19 are photo placement values. Passing fewer than twenty params fails before any
        // request is sent.
        String filename = params[0];
        String url = Util.serverUrl(context, params[1]);
        String device_code = params[2];
        String selectedTemp = params[3];
        String title_text = params[4];
        String price_text = params[5];
        String desc_text = params[6];
        String qtxt1_text = params[7];
        String qtxt2_text = params[8];
        String qtxt3_text = params[9];
        String locale = params[10];
        String shopID = params[11];
        String shopHush = params[12];
        String typeID = params[13];
        String versionName = params[14];
        String user_filename = params[15];
        String photo_center_x = params[16];
        String photo_center_y = params[17];
        String photo_kakudo = params[18];
        String photo_scale = params[19];

	    String responseBody = "";

	    try{

	    	HttpClient httpClient = new DefaultHttpClient();
	    	HttpPost httpPost = new HttpPost(url);
	    	httpPost.setHeader("enctype", "multipart/form-data");
	    	ResponseHandler<String> responseHandler = new BasicResponseHandler();

	    	// リクエストを作成
	    	MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

	    	// アップロードファイル
	    	if(filename.startsWith("content://")){
                   InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(filename));
                   InputStreamBody inputStreamBody = new InputStreamBody(inputStream, "qqqq.png");
                   multipartEntity.addPart("uploadfile", inputStreamBody);
               } else {
            	   File file = new File(filename);
                   FileBody fileBody = new FileBody(file);
                   multipartEntity.addPart("uploadfile", fileBody);
               }

	    	// ユーザーファイル
	    	if(!user_filename.equals("")){
	    		// The photo is sent as a second file part only when a path was given.
	    		File user_file = new File(user_filename);
	        	FileBody user_fileBody = new FileBody(user_file);
	            multipartEntity.addPart("uploadfile_photo", user_fileBody);
            }

            // 端末ID
            multipartEntity.addPart("d", new StringBody(device_code, "text/plain", Charset.forName("UTF-8")));

            // テンプレートID
            multipartEntity.addPart("t", new StringBody(selectedTemp, "text/plain", Charset.forName("UTF-8")));
            // Every text part is encoded as UTF-8, so non-ASCII titles and descriptions arrive
            // intact.
            multipartEntity.addPart("tt", new StringBody(title_text, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("pt", new StringBody(price_text, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("dt", new StringBody(desc_text, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("q1t", new StringBody(qtxt1_text, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("q2t", new StringBody(qtxt2_text, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("q3t", new StringBody(qtxt3_text, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("l", new StringBody(locale, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("s", new StringBody(shopID, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("sh", new StringBody(shopHush, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("ti", new StringBody(typeID, "text/plain", Charset.forName("UTF-8")));

            //バージョン名
            multipartEntity.addPart("v", new StringBody(versionName, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("photo_center_x", new StringBody(photo_center_x, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("photo_center_y", new StringBody(photo_center_y, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("photo_kakudo", new StringBody(photo_kakudo, "text/plain", Charset.forName("UTF-8")));
            multipartEntity.addPart("photo_scale", new StringBody(photo_scale, "text/plain", Charset.forName("UTF-8")));

	        // 作成したマルチパートのエンティティをHTTPリクエストにセットする
            httpPost.setEntity(multipartEntity);
            // BasicResponseHandler returns the body for a 2xx status and throws for 300 or above.
            // That exception is a ClientProtocolException caught below, so non-success replies
            // also yield null.
            responseBody = httpClient.execute(httpPost, responseHandler);

	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    	// null is the failure signal that onPostExecute reads.
	    	responseBody = null;

	    } catch (IOException e) {
	    	e.printStackTrace();
	    	responseBody = null;
	    }

	    return responseBody;
	}

	@Override
	 protected void onPostExecute(String data) {

		if(ui_handler != null){
			Message message = new Message();
            Bundle bundle = new Bundle();
            // Runs on the UI thread. http_post_success is true whenever a body came back, even an
            // empty one, and http_response carries that body or null.
            bundle.putBoolean("http_post_success", data != null);
            bundle.putString("http_response", data);
            message.setData(bundle);
            ui_handler.sendMessage(message);
		}

	 }
}
