/*
 * Shows web pages inside one page of the app and turns taps on links with custom hosts into events
 * for the shared click listener. start() must run before reflash, onLeft, onRight or copy_url,
 * because it creates the WebView they use and installs the client that handles each load. reflash
 * hides the view, sets the user agent and the header images for the URL, then loads it and raises
 * reflesh_flg. When the load ends, the client stops the loading indicator with a
 * "com"/"kurukuru_stop" event, clears history once after a reload and decides whether the back
 * button shows. copy_url copies the current URL to the clipboard, rewriting detail links that use
 * a fragment into query form.
 */
package jp.ralrarel.android;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Bound to the fixed page id "web" with a header; the fields below are shared between reflash and
 * the WebView client callbacks.
 */
public class WebPageViewGroup extends PageViewGroup {
	WebView wv;

	/**
	 * Raised by reflash after loadUrl and dropped by the next onPageFinished, which clears history
	 * at that point so Back cannot return to pages from before the reload.
	 */
	boolean reflesh_flg = false;//リロード中か否かの判定

	/**
	 * After each load the back button shows only when this is true and the WebView has history to
	 * go back to.
	 */
	boolean backBottonEnabled = false;//ヘッダー部の「戻る」ボタンが有効か否かの判定

	/**=========================================================================
	 * コンストラクタ
	 * @param context
	 * @param common
	 */
	public WebPageViewGroup(Context context, final Common common) {
		super(context, common);
		
		//ひも付く固定のpageID
		page = "web";
		//ヘッダー部有無
		hasHeader = true;
	}

	/**=========================================================================
	 * 処理のスタート
	 * @see PageViewGroup#start()
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void start() {
		super.start();

		//背景色
		setBackgroundColor(Color.WHITE);
		
		// Overview mode, a wide viewport and initial scale 1 fit pages to the screen width, and
		// with caching off each load fetches fresh content.
		wv = new WebView(context);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.setInitialScale(1);
		
		wv
		.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				Uri uri = Uri.parse(url);

				// A URI that Common maps to a temp id raises a "uri_scheme" event, but control
				// still goes on to the host checks below and may return false.
				if (common.get_temp_id_from_uri(uri) != -1) {
					View vv = new View(context);
					vv.setTag(R.string.TAG_KEY_PAGE, page);
					vv.setTag(R.string.TAG_KEY_KIND, "uri_scheme");
					on_click_listener.onClick(vv);
				}
				
				// Each custom host (upload, pouch, gps) takes the first path segment as its
				// parameter: a path "/12" splits into "" and "12", so "12" goes into the SELECTED
				// tag and the event replaces the load. An empty segment falls through to return
				// false.
				if (uri != null) {
					/*
					 * メニュー帳の「アップロード」ボタンの場合
					 */
					if ("upload".equals(uri.getHost())) {
						//パラメーター部分の抜き出し
						String[] tmp_array = uri.getPath().split("/");
						if (!tmp_array[1].equals("")) {
							View vv = new View(context);
							vv.setTag(R.string.TAG_KEY_PAGE, page);
							vv.setTag(R.string.TAG_KEY_KIND, "upload");
							vv.setTag(R.string.TAG_KEY_SELECTED, tmp_array[1]);
							on_click_listener.onClick(vv);
							return(true);
						}
					}
					/*
					 * ショップページの「Pouchに追加」ボタンの場合
					 */
					else if ("pouch".equals(uri.getHost())) {
						//パラメーター部分の抜き出し
						String[] tmp_array = uri.getPath().split("/");
						if (!tmp_array[1].equals("")) {
							View vv = new View(context);
							vv.setTag(R.string.TAG_KEY_PAGE, page);
							vv.setTag(R.string.TAG_KEY_KIND, "pouch_purchase");
							vv.setTag(R.string.TAG_KEY_SELECTED, tmp_array[1]);
							on_click_listener.onClick(vv);
							return(true);
						}
					}
					/*
					 * 検索設定の「現在地で検索」ボタンの場合
					 */
					else if ("gps".equals(uri.getHost())) {
						//パラメーター部分の抜き出し
						String[] tmp_array = uri.getPath().split("/");
						if (!tmp_array[1].equals("")) {
							View vv = new View(context);
							vv.setTag(R.string.TAG_KEY_PAGE, page);
							vv.setTag(R.string.TAG_KEY_KIND, "gps_uri");
							vv.setTag(R.string.TAG_KEY_SELECTED, tmp_array[1]);
							on_click_listener.onClick(vv);
							return(true);
						}
					}
				}
				
				// Returning false lets the WebView load the URL itself.
				return(false);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				View vv2 = new View(context);
				vv2.setTag(R.string.TAG_KEY_PAGE, "com");
				vv2.setTag(R.string.TAG_KEY_KIND, "kurukuru_stop");
				on_click_listener.onClick(vv2);

				// Shows the view again after reflash hid it for a non-javascript URL.
				wv.setVisibility(View.VISIBLE);

				//リロード直後ならば、履歴をクリアし、判定をオフにする
				if (reflesh_flg == true) {
					wv.clearHistory();
					reflesh_flg = false;
				}
				
				//ヘッダー部の「もどる」ボタンの有効・無効
				if (backBottonEnabled == true && wv.canGoBack()) {
					header_view.hbv.header_web_back_button.setVisibility(View.VISIBLE);
				}
				else {
					header_view.hbv.header_web_back_button.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				//SSLエラー発生時の処理　プラットフォーム標準の処理に任せる
				super.onReceivedSslError(view, handler, error);
			}
		});
		
		// Sized from Common's screen width and body height, so those must be set before start
		// runs.
		addView(wv, common.ScreenWidth, common.BodyHeight);
		
		//戻るボタン非表示
		header_view.hbv.header_web_back_button.setVisibility(View.INVISIBLE);
	}
	
	
	/**=========================================================================
	 * リロード処理
	 * @param accessURL
	 * @param userAgentFlag
	 */
	public void reflash(String accessURL, int userAgentFlag) {
		//javascript: のURL以外は、読み込み完了までWebViewを非表示にする
		if (!accessURL.startsWith("javascript:")) {
			// javascript: URLs only run script on the page already shown, so the view stays
			// visible for them.
			wv.setVisibility(View.INVISIBLE);
		}
		
		/*
		 * 管理モード用コード（リロード毎にハッシュ値を作成）
		 */
		String admin_code = "";
		// In admin mode the user agent carries an MD5 hash of the device code plus a fixed suffix,
		// recomputed on each reload; otherwise that field is empty.
		if (common.admin_mode) {
			String tmp_str = common.device_code + "ADMIN_SALT_PLACEHOLDER";
			admin_code = Util.md5(tmp_str);
		}
		
		//ユーザーエージェントの設定
		if (userAgentFlag == 2) {
			// Only flag 2 sends the app's own agent string with slash-separated version, language,
			// device code, admin hash and shop fields; any other value sets an empty string.
			wv.getSettings().setUserAgentString("RalraRelApp/a" + common.versionName + "/" + common.lang
					 + "/" + common.device_code + "/" + admin_code + "/" + common.shopID + "/" + common.shopHush);
		}
		else {
			wv.getSettings().setUserAgentString("");
		}

		//URLに応じたヘッダー名とコピーボタンの有効・無効
		String header_name;
		boolean enabled_copy_button = false;
		// URLs must match exactly, so a query string or a trailing slash falls through to "site";
		// only the collection and shop pages enable the copy button.
		if (accessURL.equals("https://service-host.example/menucollection")) {
			header_name = "menucollection";
			enabled_copy_button = true;
		}
		else if (accessURL.equals("https://service-host.example/use.php")) {
			header_name = "help";
		}
		else if (accessURL.equals("https://service-host.example/contact.php")) {
			header_name = "opinion";
		}
		else if (accessURL.equals("https://service-host.example/terms.php")) {
			header_name = "terms";
		}
		else if (accessURL.equals("https://service-host.example/menucollection/mypage.php")) {
			header_name = "shoppage";
			enabled_copy_button = true;
		}
		else if (accessURL.equals("https://service-host.example/menucollection/mypage_edit.php")) {
			header_name = "mypage_edit";
		}
		else {
			header_name = "site";
		}

		//ヘッダーイメージのリセッティング
		int resId = getResources().getIdentifier("header_" + header_name, "drawable",
				context.getPackageName());
		// For example, header_name "help" resolves to the drawable "header_help".
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
		header_view.header_image_view.setImageBitmap(bmp);
		
		//戻るボタンのリセッティング
		if (accessURL.equals("https://service-host.example/menucollection")) {
			// Only the menucollection URL gets the "_m" images for the back, side menu and copy
			// buttons; every other URL gets the plain ones.
			header_view.hbv.header_web_back_button.setImageResource(R.drawable.btn_header_back_m);	
		}
		else {
			header_view.hbv.header_web_back_button.setImageResource(R.drawable.btn_header_back);
		}
		
		//サイドメニューボタンのリセッティング
		if (accessURL.equals("https://service-host.example/menucollection")) {
			header_view.hbv.header_web_sidemenu_button.setImageResource(R.drawable.btn_header_sidemenu_m);
		}
		else {
			header_view.hbv.header_web_sidemenu_button.setImageResource(R.drawable.btn_header_sidemenu);
		}

		//コピーボタンのリセッティング
		if (accessURL.equals("https://service-host.example/menucollection")) {
			header_view.hbv.header_web_copy_button.setImageResource(R.drawable.btn_header_copy_m);
		}
		else {
			header_view.hbv.header_web_copy_button.setImageResource(R.drawable.btn_header_copy);
		}

		//コピーボタンの表示非表示
		if (enabled_copy_button) {
			header_view.hbv.header_web_copy_button.setVisibility(View.VISIBLE);
		}
		else {
			header_view.hbv.header_web_copy_button.setVisibility(View.INVISIBLE);
		}
		
		wv.loadUrl(accessURL);
		// Marks this load so that the next onPageFinished clears history.
		reflesh_flg = true;
	}

	/**=========================================================================
	 * 以下、「ナビゲーションの左右ボタン」に対するイベント処理
	 */
	
	public void onLeft() {
		// Steps through the WebView's own history, which reflash cuts back to the reloaded page.
		wv.goBack();
	}
	
	public void onRight() {
		wv.goForward();
	}
	
	public void copy_url() {
		String url = wv.getUrl();
		
		//menu_detail.php#f_xxx 形式のURLは、menu_detail.php?f=xxx 形式に変換する
		String php_name = "menu_detail.php";
		// For example, ".../menu_detail.php#f_abc" keeps the text up to "menu_detail.php" and
		// appends "?f=abc"; a fragment that does not start with "f_" is copied unchanged.
		if (url.indexOf(php_name) != -1 && url.indexOf("#") != -1) {
			String hush_string = url.substring(url.indexOf("#") + 1);

			if (hush_string.substring(0, 2).equals("f_")) {
				String filename = hush_string.substring(2);
				url = url.substring(0, url.indexOf(php_name) + php_name.length());
				url += "?f=" + filename;
			}
		}
		
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("label", url);
		clipboardManager.setPrimaryClip(clip);
		Toast.makeText(context, context.getString(R.string.CLIPBOARD_COPY_ALERT), Toast.LENGTH_SHORT).show();
		
		//アクセスログ
		common.write_log(44, -1, -1);
	}
}
