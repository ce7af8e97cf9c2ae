/*
 * Loads images into ImageViews, first from files in app-private storage and otherwise from the
 * network. Each public builder makes a request URL and a file-name pattern for one image kind,
 * then calls getBitmap. getBitmap shows a cached file that is not empty. It passes the work to
 * DownloadImageTask when there is no such file or when a reload is asked for. The optional
 * QListener is handed through to that task unchanged.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CacheImageFromWeb{
	Context context;
	Common common;
	public CacheImageFromWeb(Context cn,Common co){
		context = cn;
		common = co;
	}
	public void getBitmapThumb(String id,ImageView iv, Context co){
		String h,url,save_path_format;
      	// The h query parameter is Util.md5 over a fixed prefix, the kind name and the id.
      	h = Util.md5("YOUR_HASH_SALT"+"temp_thumb"+id);
		url = String.format("https://shop-api.example/temp_thumb.php?i=%s&h=%s&si=%s&sh=%s", id, h, ""+common.shopID, common.shopHush);
		save_path_format = "temp_%s_thumb.png";

		getBitmap(id, iv, co, url, save_path_format, false, null);
	}

	public void getBitmapTemp(String id,ImageView iv, Context co){
		String h,url,save_path_format;
      	h = Util.md5("YOUR_HASH_SALT"+String.valueOf(id));
      	url = String.format("https://shop-api.example/api/get_file.php?t=%s&si=%s&sh=%s"+"&s="+h, id, ""+common.shopID, common.shopHush);
		save_path_format = "temp_%s_temp.png";

		getBitmap(id, iv, co, url, save_path_format, false, null);

	}

	public void getBitmapTopBanner(ImageView iv, Context co,boolean reload_flg){
		String url,save_path_format;

		QListener ql = new QListener(){
			public void sendQ(Object[] o){
				if(((String)o[0]).equals("downloaded")){
					Log.d("sendQ","sendQ1111 OK");
				}else{
					Log.d("sendQ","sendQ1111 error");
				}
			}
		};
      		url = "https://shop-api.example/app_image/banner_top.php"+"?v="+"a"+common.versionName+"&s="+common.shopID+"&sh="+common.shopHush;

		save_path_format = "banner_top.png";

    	// The id "-1" is not used by the name pattern, so the banner always goes to the same file.
    	// reload_flg decides whether a cached banner is fetched again.
    	getBitmap("-1", iv, co, url, save_path_format, reload_flg, null);

	}


	public void getBitmapPreview(String id,Context co,QListener q){
		String url,save_path_format;
		url = String.format("https://shop-api.example/api/preview.php?t=%s", id);
		save_path_format = "preview.png";
		// No ImageView is given and reload is true, so a download always starts. Only the listener
		// q is told about the result.
		getBitmap("-1", null, co, url, save_path_format, true, q);

	}

	// shows the cached file if present, and downloads when there is none or a reload is requested
	public void getBitmap(String id,ImageView iv, Context co, String url_format,String save_path_format,boolean reload_flg,QListener q){
		String url;
      	// Both patterns are filled with the id. Example: id "12" with "temp_%s_thumb.png" gives
      	// temp_12_thumb.png.
      	url = String.format(url_format, id);
		save_path_format = String.format(save_path_format, id);

    	File file = context.getFileStreamPath(save_path_format);
    	// An empty file counts as missing, so a download that left nothing behind is fetched
    	// again.
    	if(file.exists() && file.length()>0){
    		InputStream input = null;
			try{
				input = context.openFileInput(save_path_format);
			}catch(FileNotFoundException e){
			}
			if(iv != null){
				Bitmap image = BitmapFactory.decodeStream(input);
				iv.setImageBitmap(image);
			}
			if(input != null) try { input.close(); } catch (IOException e) { }

			// On reload, the cached image is shown at once, and then a fresh copy is requested.
			if(reload_flg)getBitmapFromURL(id, url, iv, co, save_path_format,q);
    	}else{
    		getBitmapFromURL(id, url, iv, co, save_path_format,q);
    	}

	}
	public void getBitmapFromURL(String id,String src,ImageView iv,Context co,String save_path,QListener q){
		try{
  			// Any exception while creating or starting the task is ignored.
  			DownloadImageTask dit = new DownloadImageTask(id,iv, co, save_path,q);
    		dit.execute(src);

  		}catch (Exception e){
  		}

  	}
}
