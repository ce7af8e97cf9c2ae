/*
 * Shows template thumbnails three to a row in a ListView. The temp and new pages read them from
 * the master database, and any other page reads saved items from the user database. start builds
 * the empty-data image, the list and its adapter, and a scroll listener that sends "scroll_up" and
 * "scroll_down" through q_listener. updateList must run after start. It queries the rows, joins
 * each group of three ids into one list element, refills the price, bought and item-id maps, and
 * then notifies the adapter. Row views read those shared maps each time they are drawn.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class TempPageViewGroup extends PageViewGroup {

	// 一覧表示
	ListView lv;
	/**
	 * Backed directly by obj_id_ar, so updateList only refills that list and calls
	 * notifyDataSetChanged. Each element is one row of up to three ids joined by "_", for example
	 * "12_9_4".
	 */
	ListAdapter ad;
	ArrayList<String> obj_id_ar;

	// CacheImageFromWeb
	CacheImageFromWeb cache_image_from_web;

	// スクロールY
	int ScrollY;

	// OverscrollY
	int state_of_scroll_down;
	/**
	 * The state is 0 when nothing is pending, 1 after a finger drag starts at the top, and 2 once
	 * that drag turns into a fling. time_of_scroll_down is the moment last stamped, which
	 * onScrollStateChanged compares against 150 ms.
	 */
	long time_of_scroll_down;

	// ヘッダを隠すレイアウトのバインド用
	QListener q_listener;

	// for_purchase,bought,item_idの配列
	HashMap <String,String> for_purchase;
	/**
	 * Keyed by temp_id as text. for_purchase holds that column's value, bought maps each id in
	 * t_bought to "1", and item_id holds the item_id column. They are filled only on the temp and
	 * new pages.
	 */
	HashMap <String,String> bought;
	HashMap <String,String> item_id;

	// 表示なし
	ImageView no_data_iv;
	
	// バナーを表示するか
	boolean hasBanner;

	// 自動スクロール先の行
	int StopScrollY;

	/**
	 * Subclasses overwrite these defaults after super(). start and updateList read page, so its
	 * final value must be set before start runs.
	 */
	public TempPageViewGroup(Context cn, Common co) {
		super(cn, co);

		// ページ名
		page = "temp";

		// 上部の統一タブを表示するか
		hasHeader = true;

		// バナー広告を表示するか
		hasBanner = true;
	}

	@Override
	public void start() {
		super.start();

		// 背景色を白に
		setBackgroundColor(Color.WHITE);

		// 表示なし
		no_data_iv = new ImageView(context);
		no_data_iv.setBackgroundColor(Color.BLACK);
		no_data_iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_data_none));
		// The bottom padding grows with the screen height, which keeps the icon in a band near the
		// top while the black view fills the whole screen.
		no_data_iv.setPadding(common.intQ(80), common.intQ(50), common.intQ(80), common.ScreenHeight-common.intQ(171));
		no_data_iv.setVisibility(View.GONE);
		addView(no_data_iv,common.ScreenWidth,common.ScreenHeight);

		// web画像を取得するclass
		if((page.equals("temp")) || (page.equals("new"))) {
			// The saved page never creates this object because it reads thumbnails from local
			// files instead.
			cache_image_from_web = new CacheImageFromWeb(context, common);
		}

		// 表示時のIdごとにRowのリペイントを行う
		obj_id_ar = new ArrayList<String>();

		// 分類・スタイルからのテンプレ表示
		lv = new ListView(context);
		lv.setDivider(null);
		ad = new ListAdapter(context, android.R.layout.simple_list_item_activated_1, obj_id_ar);
		lv.setAdapter(ad);
		// Pages other than temp are pushed below the top margin and sized to the body height. The
		// temp page adds the list with default layout parameters.
		if (!page.equals("temp")) {
			lv.setPadding(0, common.TopMarginHeight,0,0);
			addView(lv, common.ScreenWidth, common.BodyHeight);
		} else {
			addView(lv);
		}

		// for_purchaseの配列
		for_purchase = new HashMap<String,String>();

		// boughtの配列
		bought = new HashMap<String,String>();

		// item_idの配列
		item_id = new HashMap<String,String>();

		// スクロールイベント（ヘッダを隠す・現在表示されているかどうかの確認もここで...）
		lv.setOnScrollListener(new ListView.OnScrollListener() {

			// スクロール中のイベントを取得
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// スクロール位置の計算
				if(lv.getChildAt(0) != null) {
					// Estimates the pixel offset as whole rows passed times intQ(194), plus how
					// far the first visible row has slid above the top. For example,
					// firstVisibleItem 2 with a child top of -30 gives 2 * intQ(194) + 30.
					ScrollY = common.intQ(194) * firstVisibleItem - lv.getChildAt(0).getTop();

					// 一定以上スクロールしたらヘッダを隠す
					if(page.equals("temp")) {
						// Fires on every scroll callback past the threshold, not just once.
						// q_listener must already be set.
						if(ScrollY > common.intQ(200)) {
							Object[] obj = {"scroll_up"};
							q_listener.sendQ(obj);
						}
					}
				}
			}

			// 先頭での下方向のスクロールを検知
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 現在時刻をログ
				Log.d("System.currentTimeMillis()", "" + System.currentTimeMillis());

				// 先頭にいるときのみ判定
				if(ScrollY == 0) {
					// Detects a pull-down at the top. A touch drag from state 0 stamps the time,
					// and a fling from state 1 moves to state 2. Reaching idle from state 1 or 2
					// sends "scroll_down" only if more than 150 ms passed since the stamp, and
					// otherwise it restamps the time and keeps the state. Any other transition
					// just restamps the time.
					if(state_of_scroll_down == 0 && scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
						time_of_scroll_down = System.currentTimeMillis();
						state_of_scroll_down = 1;
					} else if(state_of_scroll_down == 1 && scrollState == OnScrollListener.SCROLL_STATE_FLING){
						state_of_scroll_down = 2;
					} else if((state_of_scroll_down == 1 || state_of_scroll_down == 2) && scrollState == OnScrollListener.SCROLL_STATE_IDLE){

						// 一定時間後に、イベント
						if((System.currentTimeMillis() - time_of_scroll_down) > 150){
							Object[] obj = {"scroll_down"};
							q_listener.sendQ(obj);
							state_of_scroll_down = 0;
						} else {
							time_of_scroll_down = System.currentTimeMillis();
						}
					} else {
						time_of_scroll_down = System.currentTimeMillis();
					}
				} else {
					// Scrolling away from the top cancels any pending pull-down.
					time_of_scroll_down = System.currentTimeMillis();
					state_of_scroll_down = 0;
				}
			}
		});

	}

	/**
	 * Rebuilds the rows for the current page and selection, scrolls to the selected template, and
	 * optionally requests the banner. It must be called after start, which creates the list, the
	 * maps and the empty-data view.
	 */
	public void updateList() {

		obj_id_ar.clear();
		for_purchase.clear();
		bought.clear();
		item_id.clear();

		String sql = "";
		// 分類タブから
		if(page.equals("temp")) {
			// Tab 0 filters by category, tab 1 by style, and any other tab by the group table
			// m_gtab_d. The value 99999999 drops the filter, and style 88888888 keeps only rows
			// with for_purchase = 0. Rows sort by for_purchase ascending, then by the
			// language-specific sort_order column descending.
			if(common.selectedTab == 0) {
				if(common.selectedCat == 99999999) {
					sql = "SELECT temp_id, for_purchase, item_id FROM t_temp ORDER BY for_purchase,sort_order_"+common.lang+" desc;";
				} else {
					sql = "SELECT temp_id, for_purchase, item_id FROM t_temp WHERE cat_id = "+ common.selectedCat +" ORDER BY for_purchase,sort_order_"+common.lang+" desc;";
				}
			} else if(common.selectedTab == 1) {
				if(common.selectedStyle == 99999999) {
					sql = "SELECT temp_id, for_purchase, item_id FROM t_temp ORDER BY for_purchase,sort_order_"+common.lang+" desc;";
				} else if(common.selectedStyle == 88888888) {
					sql = "SELECT temp_id, for_purchase, item_id FROM t_temp WHERE for_purchase = 0 ORDER BY sort_order_"+common.lang+" desc;";
				} else {
					sql = "SELECT temp_id, for_purchase, item_id FROM t_temp WHERE flg_style"+common.selectedStyle+" = 1 ORDER BY for_purchase,sort_order_"+common.lang+" desc;";
				}
			} else {
				sql = "SELECT temp_id, for_purchase, item_id FROM t_temp WHERE temp_id in ";
				sql += "(select temp_id from m_gtab_d where gtab_id = "+common.selectedGtab+") ";
				sql += "ORDER BY for_purchase,sort_order_" + common.lang + " desc;";
			}
		} else if(page.equals("new")) {
			// Returns the 30 highest temp_id values, newest first.
			sql = "SELECT temp_id, for_purchase, item_id FROM t_temp ORDER BY temp_id desc limit 30;";
		// 保存データから
		} else {
			// The saved page reads the user database, and only column 0 is used below.
			sql = "select saved_id from t_saved order by saved_id desc";
		}
		Cursor cursor;

		// データ取得
		StopScrollY = 0;
		// tmp collects the ids of the row currently being built.
		String tmp = "";
		if((page.equals("temp")) || (page.equals("new"))) {
			cursor = common.master_db.rawQuery(sql, null);
		} else {
			cursor = common.user_db.rawQuery(sql, null);
		}
		int cnt = 0;
		// With ids a to e, counts 0 to 2 build "a_b_c", which is added to the list, and counts 3
		// and 4 leave "d_e" in tmp for after the loop.
		while (cursor.moveToNext()) {

			// 3個ごとに計算
			if(cnt % 3 == 0) {
				tmp = cursor.getString(0);
			} else if(cnt % 3 == 1) {
				tmp = tmp + "_" + cursor.getString(0);
			} else {
				tmp = tmp + "_" + cursor.getString(0);
				obj_id_ar.add(tmp);
				tmp = "";
			}

			// 選択中のテンプ
			if((page.equals("temp")) || (page.equals("new"))) {
				for_purchase.put(cursor.getString(0), cursor.getString(1));
				item_id.put(cursor.getString(0), cursor.getString(2));

				// スクロールMoveに対応
				if(common.uriSchemeSelectedTemp != -1) {
					// A match at count 7 gives row 7 / 3 = 2. Clearing the flag means later
					// refreshes do not jump again. temp_id must parse as an integer here.
					if(common.uriSchemeSelectedTemp == Integer.valueOf(cursor.getString(0))) {
						if(common.uriSchemeSelectedTempAutoMoveFlag == true) {
							StopScrollY = (int)Math.floor(cnt / 3);

							// 位置付け完了
							common.uriSchemeSelectedTempAutoMoveFlag = false;
						}
					}
				}
			}

			cnt++;
		}
		cursor.close();

		// あまり対応
		if(!(tmp.equals(""))){
			// Adds the last row when it holds only one or two ids.
			obj_id_ar.add(tmp);
		}

		// データ0件なら表示なし
		if(cnt == 0) {
			// cnt counts database rows, not list rows.
			no_data_iv.setVisibility(View.VISIBLE);
		} else {
			no_data_iv.setVisibility(View.GONE);
		}

		// 購入済みの取得
		if((page.equals("temp")) || (page.equals("new"))) {
			// Loaded before notifyDataSetChanged, so rows drawn afterwards already see the final
			// lock state.
			sql = "select temp_id from t_bought;";
			cursor = common.user_db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				bought.put(cursor.getString(0), "1");
			}
			cursor.close();
		}

		ad.notifyDataSetChanged();

		// 選択中のテンプの行までスクロール
		if(StopScrollY == 0) {
			// A match in row 0 also ends up here, which is the same as jumping to the top.
			lv.setSelection(0);
		} else {
			lv.smoothScrollToPosition(StopScrollY);
		}

		// バナー広告を表示するか
		if(hasBanner) {
			// Requests the banner by passing on_click_listener a throwaway View tagged with this
			// page and the "banner_start" kind.
			View vv = new View(context);
			vv.setTag(R.string.TAG_KEY_PAGE, page);
			vv.setTag(R.string.TAG_KEY_KIND, "banner_start");
			on_click_listener.onClick(vv);
		}
	}

	// クリックイベント登録
	AdapterView.OnItemClickListener on_item_click_listener;
	public void setOnItemClickListener(AdapterView.OnItemClickListener o) {
		on_item_click_listener = o;
	}

	// 上下スクロールQ
	public void setQListener(QListener q) {
		// Must be called before the list can scroll, because both scroll callbacks call
		// q_listener.sendQ without checking for null.
		q_listener = q;
	}

	/**
	 * 一覧表示
	 */
	class ListAdapter extends ArrayAdapter<String> {

		//------------------------------------------------------------
		// コンストラクタ
		//------------------------------------------------------------
		public ListAdapter(Context cn, int textViewResourceId, ArrayList<String> objects) {
			super(cn, textViewResourceId, objects);
		}

		/**
		 * A recycled row is cleared before it is filled because start fills only as many cells as
		 * the string has ids. The last row may hold just one or two, and without clear its other
		 * cells would keep the previous row's images and tags.
		 */
		public View getView(int pos, View convView, ViewGroup parent) {

			// データ所得
			ListView l = (ListView)parent;
			String obj_id_str = (String)l.getItemAtPosition(pos);

			// ListViewの描画に行う
			TempRowViewGroup trv;
			if(convView == null) {
				trv = new TempRowViewGroup(context);
				trv.pre();
			} else {
				trv = (TempRowViewGroup)convView;
			}
			// 再利用時は必ずClearする
			trv.clear();

			// データセット
			trv.start(obj_id_str);

			return trv;
		}

		/**
		 * 各アイテムを表示
		 */
		public class TempItemViewGroup extends FrameLayout {
			ImageButton thumButton;

			// 描写対象のバッファ
			ImageView lock_iv;
			ImageView fee_iv;
			Bitmap fee_bmp_free;
			Bitmap fee_bmp_charge;

			public TempItemViewGroup(Context cn) {
				super(cn);
			}

			/**
			 * Builds the child views once per cell, and start and clear only change images, tags
			 * and visibility. lock_iv exists only on the temp and new pages, which matches the
			 * page checks in those methods.
			 */
			public void pre() {

				// 表示ボタン
				thumButton = new ImageButton(context);
				thumButton.setOnClickListener(on_click_listener);
				thumButton.setBackgroundColor(Color.rgb(239,239,240));
				thumButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				thumButton.setPadding(common.intQ(0), common.intQ(0), 0, 0);
				thumButton.setTag(R.string.TAG_KEY_PAGE, page);
				thumButton.setTag(R.string.TAG_KEY_KIND, "item");
				addView(thumButton,common.intQ(105),common.intQ(104));

				// 各ページごと
				if((page.equals("temp")) || (page.equals("new"))) {

					// 南京錠を表示
					Bitmap lock_bmp = BitmapFactory.decodeResource(
							getResources(),
							R.drawable.icon_lock);
					lock_iv = new ImageView(context);
					lock_iv.setImageBitmap(lock_bmp);
					lock_iv.setPadding(common.intQ(40), common.intQ(38), 0, 0);
					lock_iv.setVisibility(View.INVISIBLE);
					addView(lock_iv,common.intQ(67),common.intQ(65));

				}
			}

			public void start(String obj_id) {

				// 選択状態の色を変え
				if(obj_id.equals(""+common.uriSchemeSelectedTemp)) {
					// Highlights the cell whose id equals the template selected through the URI
					// scheme.
					setBackgroundColor(Color.rgb(255, 128, 128));
				} else {
					setBackgroundColor(Color.rgb(255, 255, 255));
				}

				// タグのセット
				thumButton.setTag(R.string.TAG_KEY_SELECTED, obj_id);
				// On the saved page the item_id map is empty, so this tag becomes null.
				thumButton.setTag(R.string.TAG_KEY_ITEM_ID, item_id.get(obj_id));

				// ロックは一旦解除
				thumButton.setTag(R.string.TAG_KEY_LOCK, "0");

				// 各ページごと
				if((page.equals("temp")) || (page.equals("new"))) {

					// Webキャッシュ
					cache_image_from_web.getBitmapThumb(obj_id, thumButton, context);

					// ロック判定
					if((for_purchase.get(obj_id).equals("1")) && (bought.get(obj_id) == null)) {
						// The cell is locked when the template is for purchase ("1") and its id is
						// absent from bought. obj_id must be a key of for_purchase, which the
						// shared query ensures.
						lock_iv.setVisibility(View.VISIBLE);
						thumButton.setTag(R.string.TAG_KEY_LOCK, "1");
					} else {
						lock_iv.setVisibility(View.INVISIBLE);
					}
				}  else {
					// 画像の読み込み
					String save_path = String.format("save_%s_thumb.png", obj_id);

					// ファイルが無ければ画像なし
					InputStream input = null;
					// Saved thumbnails are read from the app's private files as
					// save_<id>_thumb.png. A missing file leaves input null.
					try {
						input = context.openFileInput(save_path);
					} catch (FileNotFoundException e) {

					}
					Bitmap image = BitmapFactory.decodeStream(input);
					if(input != null) try { input.close(); } catch (IOException e) { }
					thumButton.setImageBitmap(image);
				}
			}

			public void clear() {

				// いったんすべての画像を消す
				thumButton.setImageBitmap(null);

				// tagもリセット
				thumButton.setTag(R.string.TAG_KEY_LOCK, "0");
				// The value "-1" marks a cell that holds no item.
				thumButton.setTag(R.string.TAG_KEY_SELECTED, "-1");
				thumButton.setTag(R.string.TAG_KEY_ITEM_ID, "-1");

				// 各ページごと
				if((page.equals("temp")) || (page.equals("new"))) {

					// ロックは一時非表示
					lock_iv.setVisibility(View.INVISIBLE);
				}

			}

		}

		/**
		 * 行を表示
		 */
		public class TempRowViewGroup extends LinearLayout {

			// 描写対象のバッファ
			TempItemViewGroup[] tiv;

			public TempRowViewGroup(Context cn) {
				super(cn);
			}

			public void pre() {
				setBackgroundColor(Color.WHITE);
				setOrientation(LinearLayout.HORIZONTAL);

				// テンプレを3つ横に並べる
				tiv = new TempItemViewGroup[3];
				// Each row always has three cells, which matches the groups of three ids built in
				// updateList.
				for(int i=0; i<3; i++) {
					tiv[i] = new TempItemViewGroup(context);

					tiv[i].setPadding(common.intQ(2), 0, common.intQ(2), common.intQ(4));
					tiv[i].pre();
					addView(tiv[i]);
				}
			}

			public void start(String obj_id_str) {

				// obj_idはあらかじめ分割しておく
				String[] obj_id =  obj_id_str.split("_");

				// 各アイテムの表示
				for(int i=0; i<obj_id.length;i++) {
					// obj_id has one to three entries, and any cell past its length keeps what
					// clear left.
					tiv[i].start(obj_id[i]);
				}
			}

			public void clear() {

				for(int i=0; i<3;i++) {
					tiv[i].clear();
				}
			}
		}
	}
}
