/*
 * Holds the state every page shares: layout sizes scaled from a 320-wide design to the screen's
 * pixel width, the current selection, device and shop identity read from the "ralrarel"
 * preferences, and two open SQLite databases. The constructor sets ScreenWidth before any other
 * size, because every intQ and floatQ call scales by it. The mode setters and logout change a
 * field and its preference key together, so the next launch reads back the same values.
 * get_temp_id_from_uri stores a template id and raises a flag for the top list to act on.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.InputStream;
import java.util.Scanner;
import java.util.UUID;

// 全ページで共有する状態
public class Common {
	/**
	 * Kept so the anonymous user_db helper can open the raw schema resource in onCreate.
	 */
	Context context;
	SharedPreferences prefs;

	// レイアウト（幅320の設計をpxに換算）
	public int ScreenWidth, ScreenHeight, HeaderHeight, NaviHeight, BodyHeight, BodyHeightWithoutNavi;
	public int EditWidth, EditHeight, SidemenuWidth;
	public int TopBannerHeight, TopMarginHeight, TopTabHeight, TopSCTabHeight;

	// 選択状態
	public int selectedTab = 0; // 0:カテゴリ 1:スタイル 2:グループ
	public int selectedCat, selectedStyle, selectedGtab, selectedTemp;
	public int selectedSaved = -1;
	public String from = "";
	public int uriSchemeSelectedTemp = -1;
	public boolean uriSchemeSelectedTempAutoMoveFlag = false;
	public ExifInterface userPhotoExifInterface;

	// 端末・ショップ
	public String lang, device_code, versionName, versionCode;
	public String gcm_regid = ""; // プッシュ通知は使わない
	public int shopID;
	public String shopHush;
	public boolean admin_mode, red_mode;

	public SQLiteDatabase master_db, user_db;

	public Common(Context cn) {
		context = cn;
		prefs = cn.getSharedPreferences("ralrarel", Context.MODE_PRIVATE);

		DisplayMetrics dm = cn.getResources().getDisplayMetrics();
		// Must be assigned before the first intQ call below, or every scaled size would come out
		// as 0.
		ScreenWidth = dm.widthPixels;
		ScreenHeight = dm.heightPixels;
		HeaderHeight = intQ(46);
		NaviHeight = intQ(50);
		// Example on a 1080x1920 screen: HeaderHeight = intQ(46) = 155, NaviHeight = intQ(50) =
		// 168, so BodyHeight = 1920 - 155 - 168 = 1597.
		BodyHeight = ScreenHeight - HeaderHeight - NaviHeight;
		BodyHeightWithoutNavi = ScreenHeight - HeaderHeight;
		EditWidth = ScreenWidth;
		// Gives the edit area a 1:√2 aspect ratio. If that is too tall, the height is clamped and
		// the width shrunk to keep the ratio. Example on 1080x1600: the height would be 1527, but
		// the limit is 1600 - 155 = 1445, so the width becomes 1445 / 1.41421356 = 1021.
		EditHeight = (int)(ScreenWidth * 1.41421356);
		if (EditHeight > BodyHeightWithoutNavi) {
			EditHeight = BodyHeightWithoutNavi;
			EditWidth = (int)(EditHeight / 1.41421356);
		}
		SidemenuWidth = intQ(260);
		TopBannerHeight = intQ(100);
		TopMarginHeight = intQ(5);
		TopTabHeight = intQ(40);
		TopSCTabHeight = intQ(36);

		// Any language other than Japanese is reduced to "en", so lang only ever holds "ja" or
		// "en".
		lang = cn.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ja") ? "ja" : "en";
		device_code = prefs.getString("DEVICE_CODE", "");
		// The id is generated once and written with commit, which is synchronous, so later
		// launches reuse the same id.
		if (device_code.equals("")) {
			device_code = UUID.randomUUID().toString();
			prefs.edit().putString("DEVICE_CODE", device_code).commit();
		}
		try {
			PackageInfo pi = cn.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = "" + pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
			versionCode = "";
		}
		shopID = prefs.getInt("SHOP_ID", 0);
		shopHush = prefs.getString("SHOP_HUSH", "");
		admin_mode = prefs.getBoolean("ADMIN_MODE", false);
		red_mode = prefs.getBoolean("RED_MODE", false);

		master_db = new MasterSQLiteOpenHelper(cn).getWritableDatabase();
		// onCreate runs only when user.sqlite does not exist yet. onUpgrade does nothing.
		user_db = new SQLiteOpenHelper(cn, "user.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// res/raw/user のスキーマ（1行1文）
				InputStream in = context.getResources().openRawResource(R.raw.user);
				// Statements are split on ";" rather than on lines. Fragments that are empty after
				// trim, such as text after the last ";", are skipped.
				Scanner sc = new Scanner(in, "UTF-8").useDelimiter(";");
				while (sc.hasNext()) {
					String sql = sc.next().trim();
					if (!sql.equals("")) db.execSQL(sql);
				}
				sc.close();
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/**
	 * The result is truncated toward zero. Example with ScreenWidth 1080: intQ(14) = 14 * 1080 /
	 * 320 = 47.25, which gives 47.
	 */
	public int intQ(int v) { return (int)(v * ScreenWidth / 320.0); }
	public int intQ(float v) { return (int)(v * ScreenWidth / 320.0); }
	public int intQ(double v) { return (int)(v * ScreenWidth / 320.0); }
	public float floatQ(int v) { return (float)(v * ScreenWidth / 320.0); }
	public float floatQ(float v) { return (float)(v * ScreenWidth / 320.0); }
	public float floatQ(double v) { return (float)(v * ScreenWidth / 320.0); }
	/**
	 * Does not exactly undo intQ, because of truncation: intQReverse(47) at width 1080 = 13.9,
	 * which gives 13.
	 */
	public int intQReverse(int px) { return (int)(px * 320.0 / ScreenWidth); }

	/**
	 * The assignment inside the argument updates the field and passes the same value to the
	 * preference write.
	 */
	public void setAdminMode() { setMode("ADMIN_MODE", admin_mode = true); }
	public void unsetAdminMode() { setMode("ADMIN_MODE", admin_mode = false); }
	public void setRedMode() { setMode("RED_MODE", red_mode = true); }
	public void unsetRedMode() { setMode("RED_MODE", red_mode = false); }
	private void setMode(String key, boolean on) { prefs.edit().putBoolean(key, on).commit(); }

	// ショップのログアウト
	public void logout() {
		// Zero and "" match the constructor's defaults for the removed keys, so the next launch
		// sees the same logged-out state.
		shopID = 0;
		shopHush = "";
		prefs.edit().remove("SHOP_ID").remove("SHOP_HUSH").commit();
	}

	// 利用ログ
	public void write_log(int type, int data1, int data2) {
		// datetime('now') in SQLite records UTC time.
		user_db.execSQL("insert into t_log(log_type,data1,data2,record_time) values(?,?,?,datetime('now'))",
				new Object[]{type, data1, data2});
	}

	// ralrarel://temp/<id> ならテンプレートIDを返し、トップの一覧をそこへ動かす
	public int get_temp_id_from_uri(Uri uri) {
		// A non-numeric first path segment throws NumberFormatException, and a missing segment
		// throws IndexOutOfBoundsException. Both are caught below and give -1, and the flag is set
		// only on success.
		if (uri == null || !"ralrarel".equals(uri.getScheme()) || !"temp".equals(uri.getHost())) return -1;
		try {
			uriSchemeSelectedTemp = Integer.parseInt(uri.getPathSegments().get(0));
		} catch (RuntimeException e) {
			return -1;
		}
		uriSchemeSelectedTempAutoMoveFlag = true;
		return uriSchemeSelectedTemp;
	}
}
