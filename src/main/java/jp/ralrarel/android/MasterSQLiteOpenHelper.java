/*
 * Creates and migrates the app's SQLite master database, stored as master2.sqlite at schema
 * version 7. On a fresh install, onCreate builds and seeds the category and style lookup tables
 * and creates the t_temp template table in its oldest layout. It then runs every
 * alter_from_version step in order, so a new database ends up with the same columns as an upgraded
 * one. On an existing database, onUpgrade runs only the steps newer than the stored version. Each
 * alter step adds columns or tables and then back-fills existing rows, so a step may run at most
 * once per database.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper subclass whose only state is the file name and version passed to the
 * superclass; the framework calls onCreate or onUpgrade the first time a database is opened
 * through it.
 */
public class MasterSQLiteOpenHelper extends SQLiteOpenHelper {

	public MasterSQLiteOpenHelper(Context context) {
		// The framework compares 7 with the version stored in the file to decide between onCreate,
		// onUpgrade or neither. Raising it needs a matching branch in onUpgrade and a matching
		// call at the end of onCreate, or fresh and upgraded databases end up with different
		// columns.
		super(context, "master2.sqlite", null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Categories have separate Japanese and English sort orders, and here the two are equal.
		// Ordering by sort_order_ja lists cat_id 3 (order 1) first, then 2, 5, 6, 1, 9, 7, 8, and
		// finally 4 (order 9).
		db.execSQL("CREATE TABLE 'm_cat' ('cat_id' INTEGER PRIMARY KEY ,'cat_ja' TEXT DEFAULT (null) ,'cat_en' TEXT,'sort_order_ja' INTEGER,'sort_order_en' INTEGER);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(1,'ランチメニュー','For lunch',5,5);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(2,'季節メニュー','For seasons',2,2);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(3,'お勧めメニュー','Recommended',1,1);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(4,'その他','Somthing else',9,9);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(5,'日替わりメニュー','daily',3,3);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(6,'ご当地メニュー','local dish',4,4);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(7,'イベントメニュー','event',7,7);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(8,'宣伝ポップ','sales pop',8,8);");
		db.execSQL("INSERT INTO 'm_cat' VALUES(9,'ドリンクメニュー','drink',6,6);");
		
		// Style ids are not contiguous: 7 is never inserted, so a fresh table already lacks the
		// row that onUpgrade deletes from databases older than version 3. Sort orders put 1 and 2
		// first, then 6, 5, 3, 4 and 8.
		db.execSQL("CREATE TABLE 'm_style' ('style_id' INTEGER PRIMARY KEY  NOT NULL ,'style_ja' TEXT,'style_en' TEXT,'sort_order_ja' INTEGER DEFAULT (null) , 'sort_order_en' INTEGER);");
		db.execSQL("INSERT INTO 'm_style' VALUES(1,'和風','Like Japanese',1,1);");
		db.execSQL("INSERT INTO 'm_style' VALUES(2,'洋風','Like European',2,2);");
		db.execSQL("INSERT INTO 'm_style' VALUES(3,'カワイイ','Sweet',5,5);");
		db.execSQL("INSERT INTO 'm_style' VALUES(4,'カッコイイ','Gorgeous',6,6);");
		db.execSQL("INSERT INTO 'm_style' VALUES(5,'手書き風','Like hand-cragted',4,4);");
		db.execSQL("INSERT INTO 'm_style' VALUES(6,'バルっぽい','Modern style',3,3);");
		db.execSQL("INSERT INTO 'm_style' VALUES(8,'面白い','Funny',8,8);");
    	
		// Only the base layout is created here. Each fixed element (title, price, desc) repeats
		// one block of font, size, RGBA colour, x/y/w/h box, rad, align, baseline and ja/en text,
		// followed by twenty flg_style columns. Every column except temp_ver is NOT NULL, so
		// inserts into this table must supply all of them.
		db.execSQL("CREATE TABLE 't_temp' (" +
				"'temp_id' INTEGER PRIMARY KEY  NOT NULL ," +
				"'cat_id' INTEGER NOT NULL ," +
				"'temp_ja' TEXT NOT NULL ," +
				"'temp_en' TEXT NOT NULL ," +
				"'in_public' INTEGER NOT NULL ," +
				"'for_purchase' INTEGER NOT NULL ," +
				"'item_id' TEXT NOT NULL ," +
				"'title_font_id' INTEGER NOT NULL ," +
				"'title_font_size' INTEGER NOT NULL ," +
				"'title_r' INTEGER NOT NULL ," +
				"'title_g' INTEGER NOT NULL ," +
				"'title_b' INTEGER NOT NULL ," +
				"'title_a' INTEGER NOT NULL ," +
				"'title_x' INTEGER NOT NULL ," +
				"'title_y' INTEGER NOT NULL ," +
				"'title_w' INTEGER NOT NULL ," +
				"'title_h' INTEGER NOT NULL ," +
				"'title_rad' INTEGER NOT NULL ," +
				"'title_align' INTEGER NOT NULL ," +
				"'title_baseline' INTEGER NOT NULL ," +
				"'title_text_ja' TEXT NOT NULL ," +
				"'title_text_en' TEXT NOT NULL ," +
				"'price_font_id' INTEGER NOT NULL ," +
				"'price_font_size' INTEGER NOT NULL ," +
				"'price_r' INTEGER NOT NULL ," +
				"'price_g' INTEGER NOT NULL ," +
				"'price_b' INTEGER NOT NULL ," +
				"'price_a' INTEGER NOT NULL ," +
				"'price_x' INTEGER NOT NULL ," +
				"'price_y' INTEGER NOT NULL ," +
				"'price_w' INTEGER NOT NULL ," +
				"'price_h' INTEGER NOT NULL ," +
				"'price_rad' INTEGER NOT NULL ," +
				"'price_align' INTEGER NOT NULL ," +
				"'price_baseline' INTEGER NOT NULL ," +
				"'price_text_ja' TEXT NOT NULL ," +
				"'price_text_en' TEXT NOT NULL ," +
				"'desc_font_id' INTEGER NOT NULL ," +
				"'desc_font_size' INTEGER NOT NULL ," +
				"'desc_r' INTEGER NOT NULL ," +
				"'desc_g' INTEGER NOT NULL ," +
				"'desc_b' INTEGER NOT NULL ," +
				"'desc_a' INTEGER NOT NULL ," +
				"'desc_x' INTEGER NOT NULL ," +
				"'desc_y' INTEGER NOT NULL ," +
				"'desc_w' INTEGER NOT NULL ," +
				"'desc_h' INTEGER NOT NULL ," +
				"'desc_rad' INTEGER NOT NULL ," +
				"'desc_align' INTEGER NOT NULL ," +
				"'desc_baseline' INTEGER NOT NULL ," +
				"'desc_text_ja' TEXT NOT NULL ," +
				"'desc_text_en' TEXT NOT NULL ," +
				"'sort_order_ja' INTEGER NOT NULL ," +
				"'sort_order_en' INTEGER NOT NULL ," +
				"'flg_style1' INTEGER NOT NULL ," +			//Japanese style
				"'flg_style2' INTEGER NOT NULL ," +			//European style
				"'flg_style3' INTEGER NOT NULL ," +			//Cute style
				"'flg_style4' INTEGER NOT NULL ," +			//Sofisticated style
				"'flg_style5' INTEGER NOT NULL ," +			//hand-crafted style
				"'flg_style6' INTEGER NOT NULL ," +			//Modern style
				"'flg_style7' INTEGER NOT NULL ," +
				"'flg_style8' INTEGER NOT NULL ," +			//Funny style
				"'flg_style9' INTEGER NOT NULL ," +
				"'flg_style10' INTEGER NOT NULL ," +
				"'flg_style11' INTEGER NOT NULL ," +
				"'flg_style12' INTEGER NOT NULL ," +
				"'flg_style13' INTEGER NOT NULL ," +
				"'flg_style14' INTEGER NOT NULL ," +
				"'flg_style15' INTEGER NOT NULL ," +
				"'flg_style16' INTEGER NOT NULL ," +
				"'flg_style17' INTEGER NOT NULL ," +
				"'flg_style18' INTEGER NOT NULL ," +
				"'flg_style19' INTEGER NOT NULL ," +
				"'flg_style20' INTEGER NOT NULL ," +
				"'temp_ver' INTEGER DEFAULT (null) " +
				");");
		
		// t_temp has no rows yet, so the update statements inside these steps change nothing on a
		// fresh install; only the added columns and tables matter. The calls follow version order,
		// as in onUpgrade.
		alter_from_version4(db);
		alter_from_version5(db);
		alter_from_version6(db);
		alter_from_version7(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The branches are not exclusive; each test holds for every older version, so steps
		// accumulate. For example, oldVersion 3 skips the delete but runs the steps for versions
		// 4, 5, 6 and 7 in that order, while oldVersion 6 runs only alter_from_version7.
		if(oldVersion <= 2){
			// Removes style 7 from databases created before version 3, which brings them in line
			// with the rows onCreate inserts.
			db.execSQL("delete from m_style where style_id=7;");
		}
		if(oldVersion <= 3 ){
			alter_from_version4(db);
		}
		if(oldVersion <= 4 ){
			alter_from_version5(db);
		}
		if(oldVersion <= 5 ){
			alter_from_version6(db);
		}
		if(oldVersion <= 6 ){
			alter_from_version7(db);
		}

	}
	
	/**
	 * Adds is_yoko and sets it to 0 on every existing template. The column has no default, so rows
	 * inserted later hold NULL unless the insert supplies a value. Adding a column that already
	 * exists makes SQLite throw, which is why this step must not run twice.
	 */
	public void alter_from_version4(SQLiteDatabase db){
		/*template*/
		db.execSQL("ALTER TABLE t_temp ADD COLUMN is_yoko integer;");
		db.execSQL("update t_temp set is_yoko = 0;");
	}
	/**
	 * Creates m_gtab and m_gtab_d. m_gtab_d.gtab_id and temp_id point at m_gtab and t_temp rows,
	 * but no foreign key is declared, so the schema does not enforce either link. Without IF NOT
	 * EXISTS, a second run throws.
	 */
	public void alter_from_version5(SQLiteDatabase db){
		/*group tab*/
		db.execSQL("CREATE TABLE m_gtab (gtab_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,group_id INTEGER NOT NULL ,name text NOT NULL ,disp_order INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE m_gtab_d (gtab_d_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,gtab_id INTEGER NOT NULL ,temp_id INTEGER NOT NULL);");
	}

	/**
	 * Adds a caption and a line-count column for each fixed element, then back-fills existing
	 * rows.
	 */
	public void alter_from_version6(SQLiteDatabase db){
		/*caption*/
		db.execSQL("ALTER TABLE t_temp ADD COLUMN title_caption text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN title_lines integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN price_caption text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN price_lines integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN desc_caption text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN desc_lines integer;");
		// The captions are the Japanese words for title, price and description, and the line
		// counts are 2, 1 and 3 respectively. Rows added after the upgrade get NULL in these
		// columns unless the writer sets them.
		db.execSQL("update t_temp set title_caption = 'タイトル';");
		db.execSQL("update t_temp set title_lines = 2;");
		db.execSQL("update t_temp set price_caption = '価格';");
		db.execSQL("update t_temp set price_lines = 1;");
		db.execSQL("update t_temp set desc_caption = '説明文';");
		db.execSQL("update t_temp set desc_lines = 3;");
	}

	/**
	 * Adds enabled flags for the three fixed elements and sets them to 1 on existing rows. It then
	 * adds three optional text blocks, qtxt1 to qtxt3, each with the same per-element columns as
	 * title, price and desc plus caption and lines.
	 */
	public void alter_from_version7(SQLiteDatabase db){
		db.execSQL("ALTER TABLE t_temp ADD COLUMN title_enabled integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN price_enabled integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN desc_enabled integer;");
		db.execSQL("update t_temp set title_enabled = 1;");
		db.execSQL("update t_temp set price_enabled = 1;");
		db.execSQL("update t_temp set desc_enabled = 1;");

		/*prop text 1*/
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_enabled integer;");			//自由設定テキスト1
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_font_id integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_font_size integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_r integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_g integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_b integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_a integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_x integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_y integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_w integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_h integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_rad integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_align integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_baseline integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_text_ja text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_text_en text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_caption text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt1_lines integer;");
		// Existing rows get block 1 disabled (0), with zero geometry and colour, empty texts and
		// captions, one line, and font_id 157. A column left without an update here would stay
		// NULL in old rows.
		db.execSQL("update t_temp set qtxt1_enabled = 0;");
		db.execSQL("update t_temp set qtxt1_font_id = 157;");
		db.execSQL("update t_temp set qtxt1_font_size = 0;");
		db.execSQL("update t_temp set qtxt1_r = 0;");
		db.execSQL("update t_temp set qtxt1_g = 0;");
		db.execSQL("update t_temp set qtxt1_b = 0;");
		db.execSQL("update t_temp set qtxt1_a = 0;");
		db.execSQL("update t_temp set qtxt1_x = 0;");
		db.execSQL("update t_temp set qtxt1_y = 0;");
		db.execSQL("update t_temp set qtxt1_w = 0;");
		db.execSQL("update t_temp set qtxt1_h = 0;");
		db.execSQL("update t_temp set qtxt1_rad = 0;");
		db.execSQL("update t_temp set qtxt1_align = 0;");
		db.execSQL("update t_temp set qtxt1_baseline = 0;");
		db.execSQL("update t_temp set qtxt1_text_ja = '';");
		db.execSQL("update t_temp set qtxt1_text_en = '';");
		db.execSQL("update t_temp set qtxt1_caption = '';");
		db.execSQL("update t_temp set qtxt1_lines = 1;");

		/*prop text 2*/
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_enabled integer;");			//自由設定テキスト2
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_font_id integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_font_size integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_r integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_g integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_b integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_a integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_x integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_y integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_w integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_h integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_rad integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_align integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_baseline integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_text_ja text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_text_en text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_caption text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt2_lines integer;");
		// The back-fill is identical to block 1, so all three optional blocks start disabled with
		// the same font_id and one line.
		db.execSQL("update t_temp set qtxt2_enabled = 0;");
		db.execSQL("update t_temp set qtxt2_font_id = 157;");
		db.execSQL("update t_temp set qtxt2_font_size = 0;");
		db.execSQL("update t_temp set qtxt2_r = 0;");
		db.execSQL("update t_temp set qtxt2_g = 0;");
		db.execSQL("update t_temp set qtxt2_b = 0;");
		db.execSQL("update t_temp set qtxt2_a = 0;");
		db.execSQL("update t_temp set qtxt2_x = 0;");
		db.execSQL("update t_temp set qtxt2_y = 0;");
		db.execSQL("update t_temp set qtxt2_w = 0;");
		db.execSQL("update t_temp set qtxt2_h = 0;");
		db.execSQL("update t_temp set qtxt2_rad = 0;");
		db.execSQL("update t_temp set qtxt2_align = 0;");
		db.execSQL("update t_temp set qtxt2_baseline = 0;");
		db.execSQL("update t_temp set qtxt2_text_ja = '';");
		db.execSQL("update t_temp set qtxt2_text_en = '';");
		db.execSQL("update t_temp set qtxt2_caption = '';");
		db.execSQL("update t_temp set qtxt2_lines = 1;");

		/*prop text 3*/
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_enabled integer;");			//自由設定テキスト3
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_font_id integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_font_size integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_r integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_g integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_b integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_a integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_x integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_y integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_w integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_h integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_rad integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_align integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_baseline integer;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_text_ja text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_text_en text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_caption text;");
		db.execSQL("ALTER TABLE t_temp ADD COLUMN qtxt3_lines integer;");
		// Last block: after this, every t_temp row has non-NULL values for all columns added in
		// version 7, matching what a fresh install gets for rows written with full values.
		db.execSQL("update t_temp set qtxt3_enabled = 0;");
		db.execSQL("update t_temp set qtxt3_font_id = 157;");
		db.execSQL("update t_temp set qtxt3_font_size = 0;");
		db.execSQL("update t_temp set qtxt3_r = 0;");
		db.execSQL("update t_temp set qtxt3_g = 0;");
		db.execSQL("update t_temp set qtxt3_b = 0;");
		db.execSQL("update t_temp set qtxt3_a = 0;");
		db.execSQL("update t_temp set qtxt3_x = 0;");
		db.execSQL("update t_temp set qtxt3_y = 0;");
		db.execSQL("update t_temp set qtxt3_w = 0;");
		db.execSQL("update t_temp set qtxt3_h = 0;");
		db.execSQL("update t_temp set qtxt3_rad = 0;");
		db.execSQL("update t_temp set qtxt3_align = 0;");
		db.execSQL("update t_temp set qtxt3_baseline = 0;");
		db.execSQL("update t_temp set qtxt3_text_ja = '';");
		db.execSQL("update t_temp set qtxt3_text_en = '';");
		db.execSQL("update t_temp set qtxt3_caption = '';");
		db.execSQL("update t_temp set qtxt3_lines = 1;");
	}
}
