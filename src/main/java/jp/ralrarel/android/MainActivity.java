/*
 * Builds the whole screen in code and routes taps through one onClick that dispatches on each
 * view's page and kind tags. A root FrameLayout holds a vertical column with the page area (body)
 * above a bottom navigation bar. The side menu, popups, tutorial image and loading image are
 * stacked on top of that column. Pages are children of body, and show keeps exactly one of them
 * visible and records it as current_page. Server notifications arrive as a kind plus a value, and
 * onServerSync stores them in SharedPreferences and applies them.
 */
package jp.ralrarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

// アプリの開始：全ページ・ポップアップ・ServerSyncをつなぐ
public class MainActivity extends Activity implements View.OnClickListener {
	static final String URL_BASE = "https://service-host.example/";
	/**
	 * Indexed by the row number passed to onOtherRow. The null entries sit at rows 0–3 and 5,
	 * which have their own cases, so only rows 4 and 6–9 read this table. For example, row 6 shows
	 * URL_BASE + "contact.php", and row 8 shows URL_BASE itself.
	 */
	static final String[] OTHER_URLS = { null, null, null, null, "use.php", null, "contact.php", "terms.php", "", "menucollection/mypage_edit.php" };
	/**
	 * The order here is the left-to-right order of the navigation buttons. Each name is also the
	 * kind tag onClick checks and part of the drawable names btn_top_<name>_on and
	 * btn_top_<name>_off.
	 */
	static final String[] NAVI = { "home", "menucollection", "saved", "shoppage", "other" };
	/**
	 * These codes let onActivityResult tell the camera result from the album result. Any code
	 * other than REQUEST_CAMERA is handled as an album pick.
	 */
	static final int REQUEST_CAMERA = 1;
	static final int REQUEST_ALBUM = 2;

	Common common;
	SharedPreferences prefs;
	ServerSync server_sync;

	FrameLayout root;
	FrameLayout body;
	LinearLayout navi;
	ImageButton[] navi_buttons = new ImageButton[NAVI.length];
	ImageView loading_iv;
	ImageView tutorial_iv;
	PopupBase popup;

	TopPageViewGroup top_page;
	EditPageViewGroup edit_page;
	EffectPageViewGroup effect_page;
	LoadPageViewGroup load_page;
	NewPageViewGroup new_page;
	InfoPageViewGroup info_page;
	WebPageViewGroup web_page;
	AboutPageViewGroup about_page;
	OtherPageViewGroup other_page;
	SidemenuPageViewGroup sidemenu_page;
	CatPageViewGroup cat_page;
	StylePageViewGroup style_page;
	TempPageViewGroup temp_page;
	/**
	 * current_page is set only by show. edit_from_page holds the page to return to when leaving
	 * the editor.
	 */
	PageViewGroup current_page;
	PageViewGroup edit_from_page;

	/**
	 * When the level moves into or out of the value 2, the top page is rebuilt rather than updated
	 * (see onServerSync).
	 */
	int user_level;
	int is_salesman;
	String eyecatch_url;
	String preview_temp_id, preview_item_id;
	/**
	 * Set before the camera starts, so onActivityResult can read the picture back from the same
	 * path.
	 */
	File camera_file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		common = new Common(this);
		prefs = getSharedPreferences("ralrarel", MODE_PRIVATE);
		// Values saved in the previous run are read first, so the top page and popups start with
		// them before the server answers.
		user_level = prefs.getInt("USER_LEVEL", 0);
		is_salesman = prefs.getInt("IS_SALESMAN", 0);
		eyecatch_url = prefs.getString("EYECATCH_URL", "");
		common.get_temp_id_from_uri(getIntent().getData());

		root = new FrameLayout(this);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		root.addView(screen);
		body = new FrameLayout(this);
		// Height 0 with weight 1 lets body take all the height left after the navigation bar added
		// below.
		screen.addView(body, new LinearLayout.LayoutParams(common.ScreenWidth, 0, 1));

		// ナビゲーションバー
		navi = new LinearLayout(this);
		navi.setBackgroundResource(R.drawable.back_top_navi);
		for (int i = 0; i < NAVI.length; i++) {
			navi_buttons[i] = new ImageButton(this);
			navi_buttons[i].setBackgroundColor(Color.TRANSPARENT);
			navi_buttons[i].setScaleType(ImageView.ScaleType.FIT_XY);
			navi_buttons[i].setPadding(0, 0, 0, 0);
			navi_buttons[i].setOnClickListener(this);
			navi_buttons[i].setTag(R.string.TAG_KEY_PAGE, "navi");
			navi_buttons[i].setTag(R.string.TAG_KEY_KIND, NAVI[i]);
			// Each button gets an equal share of the screen width, e.g. 1080 / 5 = 216 pixels.
			navi.addView(navi_buttons[i], common.ScreenWidth / NAVI.length, common.NaviHeight);
		}
		screen.addView(navi, common.ScreenWidth, common.NaviHeight);

		// ページ
		top_page = new TopPageViewGroup(this, common);
		// current_page is still null here, so startTopPage leaves the top page hidden. Its index 0
		// keeps it under every page added later.
		startTopPage();
		effect_page = new EffectPageViewGroup(this, common);
		edit_page = new EditPageViewGroup(this, common);
		edit_page.setOnClickListener(this);
		effect_page.setOnClickListener(this);
		// edit_page.start takes effect_page, so effect_page is started first.
		effect_page.start();
		edit_page.start(effect_page);
		addPage(edit_page);
		addPage(effect_page);
		load_page = (LoadPageViewGroup)startPage(new LoadPageViewGroup(this, common));
		new_page = (NewPageViewGroup)startPage(new NewPageViewGroup(this, common));
		temp_page = (TempPageViewGroup)startPage(new TempPageViewGroup(this, common));
		info_page = (InfoPageViewGroup)startPage(new InfoPageViewGroup(this, common));
		web_page = (WebPageViewGroup)startPage(new WebPageViewGroup(this, common));
		about_page = (AboutPageViewGroup)startPage(new AboutPageViewGroup(this, common));
		other_page = (OtherPageViewGroup)startPage(new OtherPageViewGroup(this, common));
		// The category and style lists share one listener. It reads the list kind and the selected
		// id from the tapped row's tags.
		AdapterView.OnItemClickListener list_listener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTempList((String)view.getTag(R.string.TAG_KEY_PAGE), (String)view.getTag(R.string.TAG_KEY_SELECTED));
			}
		};
		cat_page = new CatPageViewGroup(this, common);
		cat_page.setOnItemClickListener(list_listener);
		startPage(cat_page);
		style_page = new StylePageViewGroup(this, common);
		style_page.setOnItemClickListener(list_listener);
		startPage(style_page);
		// An empty listener that ignores every call, given to three list pages.
		QListener no_scroll = new QListener() {
			public void sendQ(Object[] param) {
			}
		};
		new_page.setQListener(no_scroll);
		temp_page.setQListener(no_scroll);
		load_page.setQListener(no_scroll);

		// サイドメニュー（ページの上に重ねる）
		sidemenu_page = new SidemenuPageViewGroup(this, common);
		sidemenu_page.setOnClickListener(this);
		sidemenu_page.start();
		sidemenu_page.setVisibility(View.GONE);
		// Added to root after the screen column, so the side menu draws over both the pages and
		// the navigation bar. It stays hidden until "open_sidemenu".
		root.addView(sidemenu_page, common.SidemenuWidth, common.ScreenHeight);

		// Overlays are added after the side menu, so they cover it. loading_iv, added last, lies
		// above tutorial_iv. A tap on the tutorial image hides it.
		tutorial_iv = overlay();
		tutorial_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		loading_iv = overlay();
		loading_iv.setImageResource(R.drawable.loading);
		setContentView(root);

		// The about page appears only once. On the first run the flag is saved before the page is
		// shown, and later runs go straight to the top page.
		if (prefs.getBoolean("ABOUT_SHOWN", false)) {
			showTop();
		} else {
			prefs.edit().putBoolean("ABOUT_SHOWN", true).commit();
			show(about_page);
		}

		// The listener is attached before checkDB and uploadLog, so their notifications can reach
		// onServerSync. The first element is the kind, and the second, when present, is the value;
		// otherwise the value is "".
		server_sync = new ServerSync(this, common, this);
		server_sync.q_listener_for_db = new QListener() {
			public void sendQ(Object[] o) {
				onServerSync((String)o[0], o.length > 1 ? (String)o[1] : "");
			}
		};
		server_sync.checkDB();
		server_sync.uploadLog();
	}

	/**
	 * Each overlay is full screen, hidden and added to root, so an overlay created later draws
	 * over one created earlier.
	 */
	ImageView overlay() {
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setVisibility(View.GONE);
		root.addView(iv, common.ScreenWidth, common.ScreenHeight);
		return iv;
	}

	/**
	 * Wires clicks to this activity, starts the page and adds it hidden. It returns the same
	 * object so the caller can cast it back to its own type.
	 */
	PageViewGroup startPage(PageViewGroup p) {
		p.setOnClickListener(this);
		p.start();
		addPage(p);
		return p;
	}

	void addPage(PageViewGroup p) {
		p.setVisibility(View.GONE);
		// Pages are appended to body. Only visibility, set by show, decides which one appears.
		body.addView(p, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	// トップページを（作り直して）表示する
	void startTopPage() {
		// shown is read before the replacement, because the new object would not equal
		// current_page. Re-showing it moves current_page to the new top page.
		boolean shown = current_page == top_page;
		// A top page that has already started is removed and replaced with a fresh object instead
		// of being started again.
		if (top_page.isStarted) {
			body.removeView(top_page);
			top_page = new TopPageViewGroup(this, common);
		}
		top_page.setUserLevel(user_level);
		top_page.setOnClickListener(this);
		top_page.start();
		body.addView(top_page, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		top_page.setVisibility(View.GONE);
		if (shown) show(top_page);
	}

	/**
	 * Walks every child of body, so any view in body other than p is hidden. The side menu, popups
	 * and overlays live on root and are not touched.
	 */
	void show(PageViewGroup p) {
		for (int i = 0; i < body.getChildCount(); i++) {
			body.getChildAt(i).setVisibility(body.getChildAt(i) == p ? View.VISIBLE : View.GONE);
		}
		// The navigation bar is hidden on the editor and effect pages and shown everywhere else.
		navi.setVisibility((p == edit_page || p == effect_page) ? View.GONE : View.VISIBLE);
		current_page = p;
	}

	void showTop() {
		selectNavi("home");
		show(top_page);
	}

	/**
	 * Drawables are looked up by name at run time. For example, kind "saved" sets the third button
	 * to btn_top_saved_on and the rest to _off. A kind not in NAVI turns every button off.
	 */
	void selectNavi(String kind) {
		for (int i = 0; i < NAVI.length; i++) {
			String state = NAVI[i].equals(kind) ? "on" : "off";
			navi_buttons[i].setImageResource(getResources().getIdentifier("btn_top_" + NAVI[i] + "_" + state, "drawable", getPackageName()));
		}
	}

	void showWeb(String url, int user_agent) {
		web_page.reflash(url, user_agent);
		show(web_page);
	}

	/**
	 * "cat" selects tab 0 and a category. Any other list value is handled as a style with tab 1.
	 * id must parse as an int.
	 */
	void openTempList(String list, String id) {
		if (list.equals("cat")) {
			common.selectedTab = 0;
			common.selectedCat = Integer.parseInt(id);
		} else {
			common.selectedTab = 1;
			common.selectedStyle = Integer.parseInt(id);
		}
		temp_page.updateList();
		show(temp_page);
	}

	void openEditor(PageViewGroup from) {
		edit_from_page = from;
		show(edit_page);
	}

	/**
	 * The saved id is set before the editor opens, and the entry is loaded after the editor is
	 * shown.
	 */
	void openSaved(String saved_id, PageViewGroup from) {
		common.selectedSaved = Integer.parseInt(saved_id);
		openEditor(from);
		edit_page.onChangeTempSave(saved_id);
	}

	/**
	 * Only one popup exists at a time, because an open one is removed first. is_salesman is passed
	 * before start.
	 */
	void openPopup(PopupBase p) {
		closePopup();
		popup = p;
		p.setOnClickListener(this);
		p.setIsSalesman(is_salesman);
		p.start();
		root.addView(p, common.ScreenWidth, common.ScreenHeight);
	}

	void closePopup() {
		if (popup != null) root.removeView(popup);
		popup = null;
	}

	void toast(int res) {
		Toast.makeText(this, getString(res), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called after a purchase, so the three template lists are rebuilt after the new t_bought row.
	 */
	void refreshLists() {
		top_page.top_view.top_temp_list.updateList();
		new_page.updateList();
		temp_page.updateList();
	}

	// その他メニュー・サイドメニューの行
	void onOtherRow(int row) {
		switch (row) {
		case 0:
			new_page.updateList();
			show(new_page);
			break;
		case 1:
			show(cat_page);
			break;
		case 2:
			show(style_page);
			break;
		case 3:
			show(info_page);
			server_sync.getInfo(new QListener() {
				public void sendQ(Object[] o) {
					if (o[0].equals("downloaded")) info_page.updateList();
				}
			});
			break;
		case 5:
			about_page.reset();
			show(about_page);
			break;
		default:
			showWeb(URL_BASE + OTHER_URLS[row], 2);
		}
	}

	@Override
	public void onClick(View v) {
		// Every view wired to this listener carries a page tag. Whether kind and selected are used
		// depends on the page.
		String page = (String)v.getTag(R.string.TAG_KEY_PAGE);
		String kind = (String)v.getTag(R.string.TAG_KEY_KIND);
		Object selected = v.getTag(R.string.TAG_KEY_SELECTED);

		if (page.equals("navi")) {
			selectNavi(kind);
			if (kind.equals("home")) {
				show(top_page);
			} else if (kind.equals("menucollection")) {
				showWeb(URL_BASE + "menucollection", 2);
			} else if (kind.equals("saved")) {
				load_page.updateList();
				show(load_page);
			} else if (kind.equals("shoppage")) {
				showWeb(URL_BASE + "menucollection/mypage.php", 2);
			} else {
				show(other_page);
			}
		} else if (page.equals("com")) {
			if (kind.equals("open_sidemenu")) {
				sidemenu_page.setVisibility(View.VISIBLE);
				sidemenu_page.bringToFront();
			} else if (kind.equals("kurukuru_start")) {
				loading_iv.setVisibility(View.VISIBLE);
				loading_iv.bringToFront();
			} else if (kind.equals("kurukuru_stop")) {
				loading_iv.setVisibility(View.GONE);
			}
		} else if (page.equals("sidemenu")) {
			sidemenu_page.setVisibility(View.GONE);
			// Kind "99" only closes the menu. Other kinds are row numbers as text and go to the
			// same onOtherRow as the other page.
			if (!kind.equals("99")) onOtherRow(Integer.parseInt(kind));
		} else if (page.equals("other")) {
			onOtherRow(Integer.parseInt(kind));
		} else if (page.equals("top")) {
			// Banner taps do nothing until a banner URL is known. "top_banner_kokoku" opens it in
			// another app, and any other kind opens it in the in-app web page.
			if (eyecatch_url.equals("")) return;
			if (kind.equals("top_banner_kokoku")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(eyecatch_url)));
			} else {
				showWeb(eyecatch_url, 2);
			}
		} else if (page.equals("temp") || page.equals("new") || page.equals("load")) {
			onTempList(v, page, kind, (String)selected);
		} else if (page.equals("popup_preview")) {
			closePopup();
			if (kind.equals("exec")) {
				// The temp id is recorded in t_bought only after the purchase succeeds.
				// preview_temp_id and preview_item_id were set when the preview was requested in
				// onTempList.
				if (Billing.purchase(preview_item_id)) {
					common.user_db.execSQL("insert into t_bought(temp_id) values(?)", new Object[]{ preview_temp_id });
					toast(R.string.PURCHASE_MESSAGE_SUCCESS);
					refreshLists();
				} else {
					toast(R.string.PURCHASE_MESSAGE_FAIL);
				}
			}
		} else if (page.equals("edit")) {
			onEdit(kind, selected);
		} else if (page.equals("effect")) {
			// "ok" passes the adjusted image back and "cancel" reverts it. Every kind returns to
			// the editor.
			if (kind.equals("ok")) edit_page.onBackFromEffect(effect_page.getAdjustMainImage());
			if (kind.equals("cancel")) effect_page.cancel();
			show(edit_page);
		} else if (page.equals("popup_editback")) {
			closePopup();
			// Only "ok" leaves the editor, going back to the page it was opened from. Any other
			// kind keeps the editor.
			if (kind.equals("ok")) show(edit_from_page);
		} else if (page.equals("popup_print")) {
			closePopup();
			if (kind.equals("pouch")) edit_page.onPouch();
			if (kind.equals("print")) edit_page.onPrint();
		} else if (page.equals("popup_share")) {
			closePopup();
			onShare(kind);
		} else if (page.equals("info")) {
			// selected holds "url!!mode!!agent". Mode "1" opens url in another app; otherwise the
			// third field is the user-agent number for the in-app view. For example, "u!!0!!2"
			// shows u with agent 2.
			String[] info = ((String)selected).split("!!");
			if (info[1].equals("1")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info[0])));
			} else {
				showWeb(info[0], Integer.parseInt(info[2]));
			}
		} else if (page.equals("web")) {
			onWeb(kind, (String)selected);
		} else if (page.equals("about")) {
			showTop();
		}
	}

	void onTempList(View v, String page, String kind, String id) {
		if (kind.equals("help")) {
			showWeb(URL_BASE + "use.php", 2);
		} else if (kind.equals("item") && !id.equals("-1")) {
			if (page.equals("load")) {
				openSaved(id, load_page);
			} else if (v.getTag(R.string.TAG_KEY_LOCK).equals("0")) {
				common.selectedTemp = Integer.parseInt(id);
				common.from = page;
				openEditor(current_page);
				edit_page.onChangeTemp(id);
			} else {
				preview_temp_id = id;
				preview_item_id = (String)v.getTag(R.string.TAG_KEY_ITEM_ID);
				// The purchase popup opens only after the preview picture has downloaded.
				// Otherwise a one-button alert appears.
				new CacheImageFromWeb(this, common).getBitmapPreview(id, this, new QListener() {
					public void sendQ(Object[] o) {
						if (o[0].equals("downloaded")) {
							openPopup(new PopupPreview(MainActivity.this, common));
						} else {
							new AlertDialog.Builder(MainActivity.this).setTitle(getString(R.string.PREVIEW_ERROR_TITLE))
								.setPositiveButton(getString(R.string.PREVIEW_ERROR_YES), null).show();
						}
					}
				});
			}
		}
	}

	void onEdit(String kind, Object selected) {
		if (kind.equals("photo") || kind.equals("text") || kind.equals("ok")) {
			edit_page.onButton(kind);
		} else if (kind.equals("camera")) {
			// A new public path is chosen first and kept in camera_file, and the camera is asked
			// to write its picture there.
			FileUtil fu = new FileUtil();
			fu.makeNewFileName("jpg");
			camera_file = new File(fu.fullFileName);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camera_file));
			startActivityForResult(intent, REQUEST_CAMERA);
		} else if (kind.equals("album")) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_ALBUM);
		} else if (kind.equals("effect")) {
			show(effect_page);
			// The effect page gets the editor's original photo when one exists, otherwise its
			// current image.
			effect_page.onChangeImage(edit_page.hasOrgPhoto ? edit_page.user_image_org : edit_page.user_image);
		} else if (kind.equals("back")) {
			if (edit_page.isEdited) {
				openPopup(new PopupEditBack(this, common));
			} else {
				show(edit_from_page);
			}
		} else if (kind.equals("print")) {
			openPopup(new PopupPrint(this, common));
		} else if (kind.equals("share")) {
			openPopup(new PopupShare(this, common));
		} else if (kind.equals("deleted")) {
			load_page.updateList();
			show(load_page);
		} else if (kind.equals("pouch")) {
			showWeb((String)selected, 2);
		} else if (kind.equals("admin_change")) {
			server_sync.checkDB();
		} else if (kind.equals("tutorial_start")) {
			// The tutorial drawable is chosen by name from selected, e.g. selected 3 gives
			// tutorial_3.
			tutorial_iv.setImageResource(getResources().getIdentifier("tutorial_" + selected, "drawable", getPackageName()));
			tutorial_iv.setVisibility(View.VISIBLE);
			tutorial_iv.bringToFront();
		}
	}

	/**
	 * Named kinds go to their own editor actions, and "cancel" does nothing. Every other kind is
	 * passed on as an SNS name.
	 */
	void onShare(String kind) {
		if (kind.equals("save")) {
			edit_page.onSave();
		} else if (kind.equals("image")) {
			edit_page.onSaveAsImage();
		} else if (kind.equals("mail")) {
			edit_page.onSentMail();
		} else if (kind.equals("del")) {
			edit_page.onDelete();
		} else if (!kind.equals("cancel")) {
			edit_page.onSendBySNS(kind);
		}
	}

	void onWeb(String kind, String selected) {
		if (kind.equals("left")) {
			web_page.onLeft();
		} else if (kind.equals("copy_url")) {
			web_page.copy_url();
		} else if (kind.equals("uri_scheme")) {
			// Returns to the top page with a refreshed template list.
			showTop();
			top_page.top_view.top_temp_list.updateList();
		} else if (kind.equals("upload")) {
			// The saved entry is opened in the editor first, so a confirmed publish acts on it.
			// web_page becomes the page to go back to.
			openSaved(selected, web_page);
			new AlertDialog.Builder(this).setTitle(getString(R.string.PUBLISH_ALERT_TITLE))
				.setPositiveButton(getString(R.string.PUBLISH_ALERT_YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						edit_page.onPublish();
					}
				})
				.setNegativeButton(getString(R.string.PUBLISH_ALERT_NO), null).show();
		} else if (kind.equals("pouch_purchase")) {
			// A failed purchase stops here with a toast. On success the log is uploaded, and the
			// success toast appears only when the upload reports "uploaded".
			if (!Billing.purchase(selected)) {
				toast(R.string.PURCHASE_MESSAGE_FAIL);
				return;
			}
			server_sync.uploadPouchLog(new QListener() {
				public void sendQ(Object[] o) {
					if (o[0].equals("uploaded")) toast(R.string.PURCHASE_MESSAGE_SUCCESS);
				}
			}, "https://menu-sync.example/api/log_uploader.php?pouch=" + Uri.encode(selected));
		} else if (kind.equals("gps_uri")) {
			try {
				LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
				// The GPS fix is preferred, then the network fix. With no fix nothing happens, and
				// a SecurityException is swallowed. The position is passed to the script function
				// named by selected, e.g. "f" gives "javascript:f(35.0,139.0)".
				Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (loc != null) web_page.reflash("javascript:" + selected + "(" + loc.getLatitude() + "," + loc.getLongitude() + ")", 2);
			} catch (SecurityException e) {
			}
		}
	}

	// ServerSyncからの通知
	void onServerSync(String kind, String value) {
		// rebuild is worked out before user_level changes. A change from 1 to 3 only updates the
		// page, while 1 to 2 or 2 to 0 rebuilds it.
		if (kind.equals("set_user_level")) {
			int ul = Integer.parseInt(value);
			prefs.edit().putInt("USER_LEVEL", ul).commit();
			boolean rebuild = (ul == 2) != (user_level == 2);
			user_level = ul;
			if (rebuild) {
				startTopPage();
			} else {
				top_page.setUserLevel(ul);
			}
		} else if (kind.equals("set_is_salesman")) {
			is_salesman = Integer.parseInt(value);
			prefs.edit().putInt("IS_SALESMAN", is_salesman).commit();
		} else if (kind.equals("set_eyecatch_url")) {
			eyecatch_url = value;
			prefs.edit().putString("EYECATCH_URL", value).commit();
		} else if (kind.equals("db_downloaded")) {
			// At level 2 new data rebuilds the whole top page; otherwise only its template list is
			// refreshed.
			if (user_level == 2) {
				startTopPage();
			} else {
				top_page.top_view.top_temp_list.updateList();
			}
		} else if (kind.equals("logout")) {
			common.logout();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. The Exif data is cleared first, so a previous photo's
		// data cannot carry over to this one.
		if (resultCode != RESULT_OK) return;
		try {
			Bitmap bmp;
			common.userPhotoExifInterface = null;
			if (requestCode == REQUEST_CAMERA) {
				bmp = BitmapFactory.decodeFile(camera_file.getPath());
				common.userPhotoExifInterface = new ExifInterface(camera_file.getPath());
			} else {
				Uri uri = data.getData();
				InputStream in = getContentResolver().openInputStream(uri);
				bmp = BitmapFactory.decodeStream(in);
				in.close();
				// ExifInterface is built from a path, so it is read only for file: URIs; other
				// URIs leave it null.
				if ("file".equals(uri.getScheme())) common.userPhotoExifInterface = new ExifInterface(uri.getPath());
			}
			// An image that does not decode and any exception both end in the same PHOTO_ERROR
			// toast.
			if (bmp != null) edit_page.onChangeImage(bmp);
			else Toast.makeText(this, getString(R.string.PHOTO_ERROR), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.PHOTO_ERROR), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost thing first: a popup, then the side menu, then web history. In
		// the editor it takes the same path as its back button, which may ask for confirmation.
		// The effect page cancels, other pages go to the top page, and the top page finishes.
		if (popup != null) {
			closePopup();
		} else if (sidemenu_page.getVisibility() == View.VISIBLE) {
			sidemenu_page.setVisibility(View.GONE);
		} else if (current_page == web_page && web_page.wv.canGoBack()) {
			web_page.onLeft();
		} else if (current_page == edit_page) {
			onEdit("back", null);
		} else if (current_page == effect_page) {
			effect_page.cancel();
			show(edit_page);
		} else if (current_page != top_page) {
			showTop();
		} else {
			finish();
		}
	}
}
