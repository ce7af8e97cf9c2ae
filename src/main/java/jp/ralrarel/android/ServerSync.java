/*
 * Syncs the app with a remote server over HTTP POST and mirrors what the server returns into local
 * SQLite tables and shared preferences. checkDB reports device, app and shop details with the
 * stored DBVER, forwards optional user settings to q_listener_for_db, and then acts on the reply
 * code: it chains into getTemp, shows an update or logout dialog, or does nothing. getTemp
 * replaces t_temp, m_gtab and m_gtab_d in master_db in one transaction, removes cached template
 * images whose version changed, and stores the new DBVER that checkDB sends on its next call.
 * uploadLog sends device facts and every t_log row, and deletes the rows it sent once the server
 * accepts them. getInfo refreshes t_info in user_db, and uploadPouchLog posts to a caller-given
 * url; both report to the shared q_listener field.
 */
package jp.ralrarel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSync {
	/**
	 * Passed to every HttpPostTask this class creates, while dialogs, intents, preferences and
	 * cache files all go through context instead.
	 */
	Activity target_activity;
	Common common;
	Context context;
	/**
	 * Set by getInfo and uploadPouchLog on each call, so if an earlier request is still pending,
	 * its result goes to whichever listener was passed most recently.
	 */
	QListener q_listener;
	/**
	 * The constructor does not set this, yet checkDB, getTemp and logout call sendQ on it, so it
	 * must be non-null before any of their responses or dialogs fire.
	 */
	QListener q_listener_for_db;
	public ServerSync(Activity activity, Common p_common,Context p_context) {
		target_activity = activity;
		common = p_common;
		context = p_context;
	}

	// Doubles single quotes in every value so it can be placed inside an SQL string literal
	private static JSONObject escapeForSql(JSONObject src) throws JSONException {
		// Builds a new object and leaves src as it was, which lets getTemp keep using the
		// unescaped raw_item for cache checks and file names.
		JSONObject escaped = new JSONObject();
		Iterator<String> keys = src.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Keys come from src itself, so none is missing here; for example O'Neil is stored as
			// O''Neil.
			escaped.put(key, src.getString(key).replace("'", "''"));
		}
		return escaped;
	}

	/**
	 * Sends the stored DBVER together with device, app and shop fields. Everything that follows
	 * depends on the asynchronous reply and may chain into getTemp.
	 */
	public void checkDB(){
		SharedPreferences prefs = context.getSharedPreferences("ralrarel",
				Activity.MODE_PRIVATE);
		// Defaults to "0" until getTemp has stored a version, so a fresh install always reports 0.
		String DBVER = prefs.getString("DBVER", "0");
		HttpPostHandler handler = new HttpPostHandler() {
			@Override
			public void onPostCompleted(String responseBody) {
				try {
					// A body that is not JSON, or a missing key read below, throws into the empty
					// catch. Everything after the failing read is then skipped.
					JSONObject json_obj = new JSONObject(responseBody);

					// The ul, is, su and eu keys are each optional and are forwarded only when
					// present and non-empty, as a command name plus value. They are read before
					// code, so they reach the listener even when code is missing.
					if (json_obj.has("ul")
							&& !json_obj.getString("ul").equals("")) {
						Object[] obj = { "set_user_level",
								json_obj.getString("ul") };
						q_listener_for_db.sendQ(obj);
					}
					if (json_obj.has("is")
							&& !json_obj.getString("is").equals("")) {
						Object[] obj = { "set_is_salesman",
								json_obj.getString("is") };
						q_listener_for_db.sendQ(obj);
					}
					if (json_obj.has("su")
							&& !json_obj.getString("su").equals("")) {
						Object[] obj = { "set_salesforce_url",
								json_obj.getString("su") };
						q_listener_for_db.sendQ(obj);
					}
					if (json_obj.has("eu")
							&& !json_obj.getString("eu").equals("")) {
						Object[] obj = { "set_eyecatch_url",
								json_obj.getString("eu") };
						q_listener_for_db.sendQ(obj);
					}
					// Code 0 does nothing, 100 fetches templates, and 900 to 903 and 800 show
					// dialogs. Any other code falls through with no effect.
					if (json_obj.getString("code").equals("0")) {
					} else if (json_obj.getString("code").equals("100")) {
						// 成功系の処理
						final String msg = json_obj.getString("msg");
						// Both url and ret must be present, or the JSONException skips getTemp.
						// ret becomes getTemp's token.
						final String url = json_obj.getString("url");
						final String ret = json_obj.getString("ret");
						// This starts a second request. Its handler, not this one, writes the
						// database and DBVER.
						getTemp(url, ret);
					} else {
						if (json_obj.getString("code").equals("900")) {
							// For 900 the dialog can be dismissed: yes opens the store page and no
							// only closes it.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(json_obj.getString("msg"))
									.setPositiveButton(
											context.getString(R.string.DOWNLOAD_YES),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// GooglePlayに遷移
													jump_to_google_play();
												}
											})
									.setNegativeButton(
											context.getString(R.string.DOWNLOAD_NO),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						}
						// For 901 both OK and cancel (for example the back button) open the store
						// page, so the dialog cannot be closed without leaving.
						if (json_obj.getString("code").equals("901")) {
							// 強制アップデート
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(json_obj.getString("msg"))
									.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// GooglePlayに遷移
													jump_to_google_play();
												}
											})
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													// GooglePlayに遷移
													jump_to_google_play();
												}
											}).show();
						}
						// 902 and 903 mirror 900 and 901, except that they open the url sent by
						// the server instead of the store page.
						if (json_obj.getString("code").equals("902")) {
							// アップデート有り
							// 最終URL
							final String jump_url = json_obj.getString("url");
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(json_obj.getString("msg"))
									.setPositiveButton(
											context.getString(R.string.DOWNLOAD_YES),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													jump_to_url(jump_url);
												}
											})
									.setNegativeButton(
											context.getString(R.string.DOWNLOAD_NO),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						}
						// As with 901, OK and cancel both lead away, here to jump_url.
						if (json_obj.getString("code").equals("903")) {
							// アップデート有り（強制）
							// 最終URL
							final String jump_url = json_obj.getString("url");
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(json_obj.getString("msg"))
									.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													jump_to_url(jump_url);
												}
											})
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													jump_to_url(jump_url);
												}
											}).show();
						}
						// For 800, OK and cancel both send the logout command.
						if (json_obj.getString("code").equals("800")) {
							// ログアウト
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle(json_obj.getString("msg"))
									.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													logout();
												}
											})
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													logout();
												}
											}).show();
						}
					}
				} catch (JSONException e) {

				}
			}

			// A failed request leaves preferences and the database untouched, and no dialog
			// appears.
			@Override
			public void onPostFailed(String responseBody) {
			}
		};

		HttpPostTask task = new HttpPostTask(target_activity,
				"https://menu-sync.example/api/check_temp.php", handler);
		task.addPostParam("dt", common.gcm_regid);
		task.addPostParam("q", common.device_code);
		task.addPostParam("m", Build.MODEL + "");
		// SDK level 33, for example, is sent as 11/33.
		task.addPostParam("o", "11/"
				+ Build.VERSION.SDK_INT);
		// versionName gets an a prefix, so 2.1 becomes a2.1.
		task.addPostParam("v", "a" + common.versionName);
		task.addPostParam("b", common.versionCode);
		task.addPostParam("l", common.lang);
		task.addPostParam("d", DBVER);
		// Concatenating with an empty string sends shopID as its text form, whatever its type.
		task.addPostParam("s", common.shopID + "");
		task.addPostParam("sh", common.shopHush);
		// Outside admin mode the n key is left out entirely rather than sent empty.
		if (common.admin_mode) {
			task.addPostParam("n", "develop_mode");
		}
		task.execute();
	}

	/**
	 * Downloads the full template set from the url chosen by checkDB's reply and replaces the
	 * local copy. The token is hashed before it is sent as k.
	 */
	public void getTemp(String url, String token) {
		String salt = "API_SALT_PLACEHOLDER";
		// The salt comes first and the token second; swapping the order gives a different MD5.
		String s_token = Util.md5(salt + token);
		HttpPostHandler handler = new HttpPostHandler() {
			@Override
			public void onPostCompleted(String responseBody) {
				try {
					JSONObject json_obj = new JSONObject(responseBody);
					// Any code other than 0 leaves the tables, cached images and DBVER as they
					// were.
					if (json_obj.getString("code").equals("0")) {
						JSONArray json_item;
						JSONObject json_each_item;

						// Snapshot of each template's version taken before t_temp is cleared. It
						// is the only record of old versions once the delete below runs.
						HashMap<String, String> tmp_before = new HashMap<String,String>();
						String sql = "select temp_id,temp_ver from t_temp;";
						Cursor res = common.master_db.rawQuery(sql,null);
						while(res.moveToNext()){
							tmp_before.put(res.getString(0), res.getString(1));
						}
						res.close();

						// 全件そろってから反映する（途中で失敗したら元に戻し、DBVERも更新しない）
						common.master_db.beginTransaction();
						common.master_db.execSQL("delete from t_temp;");

						// A missing DATA key throws and rolls back. An empty DATA array commits an
						// empty t_temp.
						json_item = json_obj.getJSONArray("DATA");
						for (int i = 0; i < json_item.length(); i++) {
							JSONObject raw_item = json_item.getJSONObject(i);
							// Only the escaped copy goes into the SQL text; raw_item keeps the
							// original values for the version check and file names.
							json_each_item = escapeForSql(raw_item);
							// Every value is wrapped in single quotes, so each column gets a text
							// literal. Column names and getString calls must stay in the same
							// order, and any missing key throws and rolls back the whole sync.
							sql = "insert into t_temp("
									+ "temp_id,cat_id,temp_ja,temp_en,in_public,for_purchase,item_id"

									+ ",title_font_id,title_font_size,title_r,title_g,title_b,title_a,title_x,title_y,title_w,title_h,title_rad"
									+ ",title_align,title_baseline,title_text_ja,title_text_en"

									+ ",price_font_id,price_font_size,price_r,price_g,price_b,price_a,price_x,price_y,price_w,price_h,price_rad"
									+ ",price_align,price_baseline,price_text_ja,price_text_en"

									+ ",desc_font_id,desc_font_size,desc_r,desc_g,desc_b,desc_a,desc_x,desc_y,desc_w,desc_h,desc_rad"
									+ ",desc_align,desc_baseline,desc_text_ja,desc_text_en"

									+ ",sort_order_ja,sort_order_en,flg_style1"
									+ ",flg_style2,flg_style3,flg_style4,flg_style5,flg_style6,flg_style7,flg_style8,flg_style9,flg_style10,flg_style11,flg_style12,flg_style13,flg_style14"
									+ ",flg_style15,flg_style16,flg_style17,flg_style18,flg_style19,flg_style20"
									+ ",temp_ver"
									+ ",is_yoko"
									+ ", title_caption,title_lines"
									+ ",price_caption,price_lines"
									+ ",desc_caption,desc_lines"
									
									+ ",title_enabled,price_enabled,desc_enabled"
									+ ",qtxt1_enabled"
									+ ",qtxt1_font_id,qtxt1_font_size,qtxt1_r,qtxt1_g,qtxt1_b,qtxt1_a,qtxt1_x,qtxt1_y,qtxt1_w,qtxt1_h,qtxt1_rad"
									+ ",qtxt1_align,qtxt1_baseline,qtxt1_text_ja,qtxt1_text_en"
									+ ",qtxt1_caption,qtxt1_lines"
									
									+ ",qtxt2_enabled"
									+ ",qtxt2_font_id,qtxt2_font_size,qtxt2_r,qtxt2_g,qtxt2_b,qtxt2_a,qtxt2_x,qtxt2_y,qtxt2_w,qtxt2_h,qtxt2_rad"
									+ ",qtxt2_align,qtxt2_baseline,qtxt2_text_ja,qtxt2_text_en"
									+ ",qtxt2_caption,qtxt2_lines"
									
									+ ",qtxt3_enabled"
									+ ",qtxt3_font_id,qtxt3_font_size,qtxt3_r,qtxt3_g,qtxt3_b,qtxt3_a,qtxt3_x,qtxt3_y,qtxt3_w,qtxt3_h,qtxt3_rad"
									+ ",qtxt3_align,qtxt3_baseline,qtxt3_text_ja,qtxt3_text_en"
									+ ",qtxt3_caption,qtxt3_lines"
									
									+ ")values('"
									+ json_each_item.getString("temp_id")
									+ "'" + ",'"
									+ json_each_item.getString("cat_id") + "'"
									+ ",'"
									+ json_each_item.getString("temp_ja")
									+ "'" + ",'"
									+ json_each_item.getString("temp_en")
									+ "'" + ",'"
									+ json_each_item.getString("in_public")
									+ "'" + ",'"
									+ json_each_item.getString("for_purchase")
									+ "'" + ",'"
									+ json_each_item.getString("item_id")
									+ "'"

									+ ",'"
									+ json_each_item.getString("title_font_id")
									+ "'"
									+ ",'"
									+ json_each_item
											.getString("title_font_size") + "'"
									+ ",'"
									+ json_each_item.getString("title_r") + "'"
									+ ",'"
									+ json_each_item.getString("title_g") + "'"
									+ ",'"
									+ json_each_item.getString("title_b") + "'"
									+ ",'"
									+ json_each_item.getString("title_a") + "'"
									+ ",'"
									+ json_each_item.getString("title_x") + "'"
									+ ",'"
									+ json_each_item.getString("title_y") + "'"
									+ ",'"
									+ json_each_item.getString("title_w") + "'"
									+ ",'"
									+ json_each_item.getString("title_h") + "'"
									+ ",'"
									+ json_each_item.getString("title_rad")
									+ "'"

									+ ",'"
									+ json_each_item.getString("title_align")
									+ "'"
									+ ",'"
									+ json_each_item
											.getString("title_baseline") + "'"
									+ ",'"
									+ json_each_item
											.getString("title_text_ja") + "'"
									+ ",'"
									+ json_each_item
											.getString("title_text_en") + "'"

									+ ",'"
									+ json_each_item.getString("price_font_id")
									+ "'"
									+ ",'"
									+ json_each_item
											.getString("price_font_size") + "'"
									+ ",'"
									+ json_each_item.getString("price_r") + "'"
									+ ",'"
									+ json_each_item.getString("price_g") + "'"
									+ ",'"
									+ json_each_item.getString("price_b") + "'"
									+ ",'"
									+ json_each_item.getString("price_a") + "'"
									+ ",'"
									+ json_each_item.getString("price_x") + "'"
									+ ",'"
									+ json_each_item.getString("price_y") + "'"
									+ ",'"
									+ json_each_item.getString("price_w") + "'"
									+ ",'"
									+ json_each_item.getString("price_h") + "'"
									+ ",'"
									+ json_each_item.getString("price_rad")
									+ "'"

									+ ",'"
									+ json_each_item.getString("price_align")
									+ "'"
									+ ",'"
									+ json_each_item
											.getString("price_baseline") + "'"
									+ ",'"
									+ json_each_item
											.getString("price_text_ja") + "'"
									+ ",'"
									+ json_each_item
											.getString("price_text_en") + "'"

									+ ",'"
									+ json_each_item.getString("desc_font_id")
									+ "'"
									+ ",'"
									+ json_each_item
											.getString("desc_font_size") + "'"
									+ ",'"
									+ json_each_item.getString("desc_r") + "'"
									+ ",'"
									+ json_each_item.getString("desc_g") + "'"
									+ ",'"
									+ json_each_item.getString("desc_b") + "'"
									+ ",'"
									+ json_each_item.getString("desc_a") + "'"
									+ ",'"
									+ json_each_item.getString("desc_x") + "'"
									+ ",'"
									+ json_each_item.getString("desc_y") + "'"
									+ ",'"
									+ json_each_item.getString("desc_w") + "'"
									+ ",'"
									+ json_each_item.getString("desc_h") + "'"
									+ ",'"
									+ json_each_item.getString("desc_rad")
									+ "'"

									+ ",'"
									+ json_each_item.getString("desc_align")
									+ "'"
									+ ",'"
									+ json_each_item
											.getString("desc_baseline") + "'"
									+ ",'"
									+ json_each_item
											.getString("desc_text_ja") + "'"
									+ ",'"
									+ json_each_item
											.getString("desc_text_en") + "'"

									+ ",'"
									+ json_each_item.getString("sort_order_ja")
									+ "'"
									+ ",'"
									+ json_each_item.getString("sort_order_en")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style1")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style2")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style3")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style4")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style5")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style6")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style7")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style8")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style9")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style10")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style11")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style12")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style13")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style14")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style15")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style16")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style17")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style18")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style19")
									+ "'"
									+ ",'"
									+ json_each_item.getString("flg_style20")
									+ "'"
									+ ",'"
									+ json_each_item.getString("temp_ver")
									+ "'"
									+ ",'"
									+ json_each_item.getString("is_yoko")
									+ "'"

									+ ",'"
									+ json_each_item.getString("title_caption")
									+ "'"
									+ ",'"
									+ json_each_item.getString("title_lines")
									+ "'"

									+ ",'"
									+ json_each_item.getString("price_caption")
									+ "'"
									+ ",'"
									+ json_each_item.getString("price_lines")
									+ "'"

									+ ",'"
									+ json_each_item.getString("desc_caption")
									+ "'"
									+ ",'"
									+ json_each_item.getString("desc_lines")
									+ "'"
									
									+ ",'"
									+ json_each_item.getString("title_enabled")
									+ "','"
									+ json_each_item.getString("price_enabled")
									+ "','"
									+ json_each_item.getString("desc_enabled")
									
									+ "','"
									+ json_each_item.getString("qtxt1_enabled")
									
									+ "','"
									+ json_each_item.getString("qtxt1_font_id")
									+ "','"
									+ json_each_item.getString("qtxt1_font_size")
									+ "','"
									+ json_each_item.getString("qtxt1_r")
									+ "','"
									+ json_each_item.getString("qtxt1_g")
									+ "','"
									+ json_each_item.getString("qtxt1_b")
									+ "','"
									+ json_each_item.getString("qtxt1_a")
									+ "','"
									+ json_each_item.getString("qtxt1_x")
									+ "','"
									+ json_each_item.getString("qtxt1_y")
									+ "','"
									+ json_each_item.getString("qtxt1_w")
									+ "','"
									+ json_each_item.getString("qtxt1_h")
									+ "','"
									+ json_each_item.getString("qtxt1_rad")
									+ "','"
									+ json_each_item.getString("qtxt1_align")
									+ "','"
									+ json_each_item.getString("qtxt1_baseline")
									+ "','"
									+ json_each_item.getString("qtxt1_text_ja")
									+ "','"
									+ json_each_item.getString("qtxt1_text_en")
									+ "','"
									+ json_each_item.getString("qtxt1_caption")
									+ "','"
									+ json_each_item.getString("qtxt1_lines")
									
									+ "','"
									+ json_each_item.getString("qtxt2_enabled")
									
									+ "','"
									+ json_each_item.getString("qtxt2_font_id")
									+ "','"
									+ json_each_item.getString("qtxt2_font_size")
									+ "','"
									+ json_each_item.getString("qtxt2_r")
									+ "','"
									+ json_each_item.getString("qtxt2_g")
									+ "','"
									+ json_each_item.getString("qtxt2_b")
									+ "','"
									+ json_each_item.getString("qtxt2_a")
									+ "','"
									+ json_each_item.getString("qtxt2_x")
									+ "','"
									+ json_each_item.getString("qtxt2_y")
									+ "','"
									+ json_each_item.getString("qtxt2_w")
									+ "','"
									+ json_each_item.getString("qtxt2_h")
									+ "','"
									+ json_each_item.getString("qtxt2_rad")
									+ "','"
									+ json_each_item.getString("qtxt2_align")
									+ "','"
									+ json_each_item.getString("qtxt2_baseline")
									+ "','"
									+ json_each_item.getString("qtxt2_text_ja")
									+ "','"
									+ json_each_item.getString("qtxt2_text_en")
									+ "','"
									+ json_each_item.getString("qtxt2_caption")
									+ "','"
									+ json_each_item.getString("qtxt2_lines")
									
									+ "','"
									+ json_each_item.getString("qtxt3_enabled")
									
									+ "','"
									+ json_each_item.getString("qtxt3_font_id")
									+ "','"
									+ json_each_item.getString("qtxt3_font_size")
									+ "','"
									+ json_each_item.getString("qtxt3_r")
									+ "','"
									+ json_each_item.getString("qtxt3_g")
									+ "','"
									+ json_each_item.getString("qtxt3_b")
									+ "','"
									+ json_each_item.getString("qtxt3_a")
									+ "','"
									+ json_each_item.getString("qtxt3_x")
									+ "','"
									+ json_each_item.getString("qtxt3_y")
									+ "','"
									+ json_each_item.getString("qtxt3_w")
									+ "','"
									+ json_each_item.getString("qtxt3_h")
									+ "','"
									+ json_each_item.getString("qtxt3_rad")
									+ "','"
									+ json_each_item.getString("qtxt3_align")
									+ "','"
									+ json_each_item.getString("qtxt3_baseline")
									+ "','"
									+ json_each_item.getString("qtxt3_text_ja")
									+ "','"
									+ json_each_item.getString("qtxt3_text_en")
									+ "','"
									+ json_each_item.getString("qtxt3_caption")
									+ "','"
									+ json_each_item.getString("qtxt3_lines")
									
									+ "'" + ");";
							common.master_db.execSQL(sql);
							
							// Images are cleared only for a temp_id that existed before with a
							// different version. For example, with {7: 3} before, an item 7 with
							// temp_ver 4 deletes temp_7_temp.png and temp_7_thumb.png, while new
							// or unchanged templates keep their files.
							if(tmp_before.containsKey(raw_item.getString("temp_id")) && !tmp_before.get(raw_item.getString("temp_id")).equals(raw_item.getString("temp_ver"))){
								//テンプレキャッシュを削除
								String cache_file_path = String.format("temp_%s_temp.png", raw_item.getString("temp_id"));
								// Resolves the name inside the app's private files directory.
								File cache_file = context.getFileStreamPath(cache_file_path);
								if(cache_file.exists()){
									cache_file.delete();
								}
								cache_file_path = String.format("temp_%s_thumb.png", raw_item.getString("temp_id"));
								cache_file = context.getFileStreamPath(cache_file_path);
								if(cache_file.exists()){
									cache_file.delete();
								}
							}
							
						}
						
						// GTAB
						json_item = json_obj.getJSONArray("GTAB");
						// Unlike t_temp, m_gtab is cleared only when GTAB has rows, so an empty
						// array keeps the old groups. A missing GTAB key throws and rolls
						// everything back.
						if(json_item.length() > 0){
							common.master_db.execSQL("delete from m_gtab;");
							for (int i = 0; i < json_item.length(); i++) {
								json_each_item = escapeForSql(json_item.getJSONObject(i));
								sql = "insert into m_gtab(gtab_id,group_id,name,disp_order)values('"
										+ json_each_item.getString("gtab_id")
										+ "','"
										+ json_each_item.getString("group_id")
										+ "','"
										+ json_each_item.getString("name")
										+ "','"
										+ json_each_item.getString("disp_order")
										+ "');";
								common.master_db.execSQL(sql);
							}
						}
						// GTABD
						json_item = json_obj.getJSONArray("GTABD");
						// Same rule as GTAB: an empty GTABD array keeps the existing m_gtab_d
						// rows.
						if(json_item.length() > 0){
							common.master_db.execSQL("delete from m_gtab_d;");
							for (int i = 0; i < json_item.length(); i++) {
								json_each_item = escapeForSql(json_item.getJSONObject(i));
								sql = "insert into m_gtab_d(gtab_d_id,gtab_id,temp_id)values('"
										+ json_each_item.getString("gtab_d_id")
										+ "','"
										+ json_each_item.getString("gtab_id")
										+ "','"
										+ json_each_item.getString("temp_id")
										+ "');";
								common.master_db.execSQL(sql);
							}
						}

						// The tables are committed before DBVER is written. If DBVER is absent
						// from the reply, the tables stay replaced but the stored version does not
						// change, and checkDB keeps sending the old one.
						common.master_db.setTransactionSuccessful();
						common.master_db.endTransaction();
						SharedPreferences prefs = context
								.getSharedPreferences("ralrarel",
										Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("DBVER", json_obj.getString("DBVER"));
						// commit writes synchronously, so the new version is saved before the
						// listener hears db_downloaded.
						editor.commit();

						// SEND TO q_for_db
						Object[] obj = { "db_downloaded" };
						// Sent only after the tables are committed and DBVER is saved.
						q_listener_for_db.sendQ(obj);
					}
				} catch (JSONException e) {
					// Ending without setTransactionSuccessful rolls back the delete and the
					// inserts. The check skips endTransaction when none is open, for example when
					// the body is not JSON or the failure came after the commit.
					if (common.master_db.inTransaction()) common.master_db.endTransaction();
				}
			}

			@Override
			public void onPostFailed(String responseBody) {
			}
		};

		// The target url comes from checkDB's reply. Compared with checkDB, this request adds k
		// and does not send d.
		HttpPostTask task = new HttpPostTask(target_activity, url, handler);
		task.addPostParam("k", s_token);
		task.addPostParam("l", common.lang);
		task.addPostParam("dt", common.gcm_regid);
		task.addPostParam("q", common.device_code);
		task.addPostParam("m", Build.MODEL + "");
		task.addPostParam("o", "11/"
				+ Build.VERSION.SDK_INT);
		task.addPostParam("v", "a" + common.versionName);
		task.addPostParam("b", common.versionCode);
		task.addPostParam("s", common.shopID + "");
		task.addPostParam("sh", common.shopHush);
		if (common.admin_mode) {
			task.addPostParam("n", "develop_mode");
		}
		task.execute();
	}

	/**
	 * Builds a market-scheme details URI for this app's own package name and opens it with
	 * ACTION_VIEW.
	 */
	private void jump_to_google_play() {
		// Google Play に遷移させる
		Uri uri = Uri.parse("market://details?id="
				+ context.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	/**
	 * Uri.parse does no validation, so whichever app handles the url's scheme is the one that
	 * opens it.
	 */
	private void jump_to_url(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	/**
	 * Only sends the command; the actual logout is done by whatever consumes q_listener_for_db.
	 */
	private void logout() {
		// SEND TO q_for_db
		Object[] obj = { "logout" };
		q_listener_for_db.sendQ(obj);
	}
	
	/**
	 * Posts device facts, row counts and every t_log row as one text block. Nothing is sent when
	 * t_log is empty.
	 */
	public void uploadLog(){
		SharedPreferences prefs = context.getSharedPreferences("ralrarel",
				Activity.MODE_PRIVATE);
		String DBVER = prefs.getString("DBVER", "0");
		
		HashMap<String,String> temp_map = new HashMap<String,String>();
		// Returns one row: the UTC time, the hour offset from UTC as jisa, and three table counts.
		// The text timestamps subtract as integers, so a +5:30 zone gives 19800 / 3600 = 5.
		String sql = " SELECT datetime('now') as datetime," 
					+"(strftime('%s',datetime('now','localtime') ) - strftime('%s',datetime('now') ) )/ 3600 as jisa," 
					+"(select count(*) from t_saved) as saved_cnt," 
					+"(select count(*) from t_bought)  as bought_cnt," 
					+"(select count(*) from t_log) as log_cnt;";
		Cursor res = common.user_db.rawQuery(sql, null);
		// A SELECT with no FROM always yields exactly one row, so the result of moveToNext is not
		// checked.
		res.moveToNext();
		for( int i=0;i<res.getColumnCount();i++){
			// Keys are the column aliases, which the lines below look up by name. Renaming an
			// alias without updating them would send the text null.
			temp_map.put(res.getColumnName(i), res.getString(i));
		}
		res.close();
		
		// Each line has the form key=value and ends with a newline. The log rows are appended
		// after the lc line.
		String send_data = "dc=" + common.device_code + "\n" 
						+ "dt=" + common.gcm_regid + "\n"
						+ "lo=" + common.lang + "\n"
						+ "mo=" + Build.MODEL + "\n"
						+ "os=11/"
						+ Build.VERSION.SDK_INT + "\n"
						+ "av=a" + common.versionName + "\n"
						+ "ab=" + common.versionCode + "\n"
						+ "db=" + DBVER + "\n"
						
						+ "ti=" + temp_map.get("datetime") + "\n"
						+ "js=" + temp_map.get("jisa") + "\n"
						
						+ "sc=" + temp_map.get("saved_cnt") + "\n"
						+ "bc=" + temp_map.get("bought_cnt") + "\n"
						+ "lc=" + temp_map.get("log_cnt") + "\n"
						
						;
		
		// Ascending log_id order makes the last row the highest id, which the delete relies on.
		sql = "SELECT log_id,log_type,data1,data2,record_time from t_log ORDER BY log_id ASC;";
		String tmp_str = "";
		res = common.user_db.rawQuery(sql, null);
		String comm_str;
		if(res.getCount()>0){
			while( res.moveToNext()){
				// comm_str is empty before the first column and a comma after it, giving lines
				// such as 12,type,a,b,time. A NULL column is written as null.
				comm_str = "";
				for( int i=0;i<5;i++){
					tmp_str += comm_str + res.getString(i);
					comm_str = ",";
				}
				tmp_str += "\n";
			}
			send_data += tmp_str;
			// 送ったログだけを消す
			res.moveToLast();
			// Rows with higher ids than this one are not in the sent text and survive the delete.
			// For example, after sending ids 1 to 40, only log_id <= 40 is removed.
			final String last_log_id = res.getString(0);
			
			HttpPostHandler handler = new HttpPostHandler() {
				public void onPostCompleted(String responseBody) {
					try {
						JSONObject json_obj = new JSONObject(responseBody);
						// Rows are removed only on code 0. On any other code, or on failure, they
						// stay and are sent again with the next upload.
						if(json_obj.getString("code").equals("0") ){
							String sql = "delete from t_log where log_id <= " + last_log_id + ";";
							common.user_db.execSQL(sql);
						}
					} catch (JSONException e) {
					}
				}

				public void onPostFailed(String responseBody) {

				}
			};
			
			// The whole text travels as the single data parameter, with the shop fields sent
			// beside it.
			HttpPostTask task = new HttpPostTask(target_activity, "https://menu-sync.example/api/log_uploader.php", handler);
			task.addPostParam("data", send_data);
			task.addPostParam("s", common.shopID + "");
			task.addPostParam("sh", common.shopHush);
			task.execute();
		}
		// The cursor is closed whether or not a request was made. The handler keeps only
		// last_log_id, not the cursor.
		res.close();
	}
	
	/**
	 * Replaces t_info in user_db with the server's message list and reports downloaded or error to
	 * listner, which also becomes q_listener.
	 */
	public void getInfo(QListener listner){
		q_listener = listner;
		SharedPreferences prefs = context.getSharedPreferences("ralrarel",
				Activity.MODE_PRIVATE);
		String DBVER = prefs.getString("DBVER", "0");
		HttpPostHandler handler = new HttpPostHandler() {
			@Override
			public void onPostCompleted(String responseBody) {
				try {
					JSONObject json_obj = new JSONObject(responseBody);
					// Here only code 102 counts as success, unlike the 0 used by getTemp and
					// uploadLog.
					if(json_obj.getString("code").equals("102")){
						JSONArray json_item;
						JSONObject json_each_item;
						// This runs without a transaction. If a row throws partway through, t_info
						// keeps the rows inserted so far and the listener receives error.
						common.user_db.execSQL("delete from t_info;");
						// An empty data array clears t_info and still reports downloaded.
						json_item = json_obj.getJSONArray("data");
						for (int i = 0; i < json_item.length(); i++) {
							json_each_item = escapeForSql(json_item.getJSONObject(i));
							common.user_db.execSQL("insert into t_info(info_id,msg,push_date,url,browser,popup,user_agent)values('"
									+ json_each_item.getString("info_id") + "','"
									+ json_each_item.getString("msg") + "','"
									+ json_each_item.getString("push_date") + "','"
									+ json_each_item.getString("url") + "','"
									+ json_each_item.getString("browser") + "','"
									+ json_each_item.getString("popup") + "','"
									+ json_each_item.getString("user_agent") + "');");
						}
						Object[] obj = { "downloaded" };
						q_listener.sendQ(obj);
					}
					else{
						Object[] obj = { "error" };
						q_listener.sendQ(obj);
					}
				} catch (JSONException e) {
					Object[] obj = { "error" };
					q_listener.sendQ(obj);
				}
			}
			@Override
			public void onPostFailed(String responseBody) {
				// A network failure reports the same error as a bad reply, so the listener cannot
				// tell the two apart.
				Object[] obj = { "error" };
				q_listener.sendQ(obj);
			}
		};
		
		// The request carries only the device code, app version, shop fields and the admin flag.
		HttpPostTask task = new HttpPostTask(target_activity, "https://menu-sync.example/api/get_info.php", handler);
		task.addPostParam("q", common.device_code);
		task.addPostParam("v", "a" + common.versionName);
		task.addPostParam("s", common.shopID + "");
		task.addPostParam("sh", common.shopHush);
		if (common.admin_mode) {
			task.addPostParam("n", "develop_mode");
		}
		task.execute();
		
	}
	
	/**
	 * Posts to url without adding any parameters. Any completed response reports uploaded without
	 * the body being read, and a failure reports error.
	 */
	public void uploadPouchLog (QListener listner,String url){
		q_listener = listner;
		HttpPostTask task = new HttpPostTask(target_activity, url, new HttpPostHandler(){
			public void onPostCompleted(String responseBody) {
				Object[] obj = { "uploaded" };
				q_listener.sendQ(obj);
			}
			public void onPostFailed(String responseBody) {
				Object[] obj = { "error" };
				q_listener.sendQ(obj);
			}
		});
		task.execute();
	}
}
