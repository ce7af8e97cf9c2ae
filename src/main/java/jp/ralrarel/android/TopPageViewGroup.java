/*
 * Builds the top page: a banner, a row of two or three tab buttons, a horizontally scrolling strip
 * of sub-tab buttons for the chosen tab, and a template list below them. start() fills scParam
 * with label, id and width triples for each tab, rendering each label into an inactive and an
 * active bitmap. It then creates the inner TopViewGroup, which reads scParam, scParamBitmap,
 * user_level and the list heights. Tab and sub-tab clicks write the selected tab and ids into
 * common and call updateList() on the list. Scroll messages from the list toggle isLongMode, and
 * moveTopView() then slides the content up or down and resizes the list.
 */
package jp.ralrarel.android;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TopPageViewGroup extends PageViewGroup {
	TopViewGroup top_view ;
	/**
	 * Read by moveTopView() to choose the position and list height, and by TopViewGroup.onClick to
	 * ignore banner taps while it is true.
	 */
	boolean isLongMode ; //上からの距離が長い場合
	public boolean isBannerKokoku = false ;
	
	public TopPageViewGroup(Context cn,Common co) {
		super(cn,co);
		page = "top" ;
		hasHeader = true ;
	}
	/**
	 * Indexed [tab][item] with tab 0, 1, 2 matching TopViewGroup's tabs; each item is {label, id
	 * string, width string}, and start() overwrites the width with one derived from the rendered
	 * label.
	 */
	String [][][] scParam ;
	/**
	 * Parallel to scParam: [tab][item][0] holds the inactive label image and [1] the active one,
	 * as passed to imageWithText.
	 */
	Bitmap [][][] scParamBitmap ;
	@Override
	public void start() {
		super.start();
		//初期化
		scParam = new String [][][] {
			{
				{"すべて","99999999","40"},
				{"おすすめ","3","47"},		
				{"季節","2","29"},		
				{"日替わり","5","47"},		
				{"ランチ","1","44"},		
				{"ドリンク","9","49"},		
				{"その他","4","39"}		
			}			
			,			
			{
				{"すべて","99999999","48"},		
				{"和風","1","41"},		
				{"洋風","2","43"},		
				{"中華・韓国","9","69"},		
				{"イタリアン・フレンチ","10","125"},		
				{"その他","11","49"}	
			}			
			,			
			{}//グループタブ（プロ版のみ下で読み込む）
		};
		
		// Only when user_level is 2 does tab 2 get items; otherwise scParam[2] stays empty, and
		// TopViewGroup then builds an empty strip for it.
		if (user_level == 2) {

			//マスターDBからグループタブを読み込む
			int i=0;
	    	// Of the selected columns only gtab_id (index 0) and name (index 2) are read, and
	    	// disp_order fixes the order of the buttons.
	    	String sql = "select gtab_id,group_id,name,disp_order from m_gtab"
		             + " order by disp_order,gtab_id;" ;

			Cursor cursor = common.master_db.rawQuery(sql, null) ;
			// One row per tab entry; the "100" width placeholder stored below is replaced once the
			// label bitmap exists.
			String[][] tmp_scp = new String[cursor.getCount()][3] ;	
			for (i=0;i<cursor.getCount();i++) {
				cursor.moveToNext();
				tmp_scp[i][0]	= cursor.getString(2) ;
				tmp_scp[i][1]	= cursor.getString(0) ;
				tmp_scp[i][2]	= "100" ;				
			}
			cursor.close();
			scParam[2] = tmp_scp;
		}
		
		
		//テキストをイメージ化
		Typeface type_face = Typeface.createFromAsset(context.getAssets(), "ipag.ttf");
		// Outer size 3 assumes scParam always has exactly three tabs, which the literal above
		// guarantees.
		scParamBitmap = new Bitmap[3][][] ;
		for (int i=0;i<scParam.length;i++) {
			scParamBitmap[i] = new Bitmap[scParam[i].length][] ;
			for (int j=0;j<scParam[i].length;j++) {
				scParamBitmap[i][j] = new Bitmap[2] ;
				// Both the active and inactive bitmaps are built through the same TextView path,
				// so they share a width; only index 0's width is stored back into scParam.
				scParamBitmap[i][j][1] = imageWithText(scParam[i][j][0], type_face , true) ;
				scParamBitmap[i][j][0] = imageWithText(scParam[i][j][0], type_face , false) ;
				//幅を設定
				scParam[i][j][2] = "" + common.intQReverse(scParamBitmap[i][j][0].getWidth());
				Log.d("scParam[i][j][0]",scParam[i][j][0]) ;
			}
		}
		//画面を作る
		tempListHeightShort = (common.BodyHeight
								- (common.TopBannerHeight + common.TopMarginHeight * 3) 
								- common.TopTabHeight - common.TopSCTabHeight
								) ;
		// Height used once the banner has slid out of view: it drops the banner and one margin, so
		// the example above gives 1000 - 20 - 80 - 60 = 840.
		tempListHeightLong = (common.BodyHeight
								- (common.TopMarginHeight * 2) 
								- common.TopTabHeight - common.TopSCTabHeight
								) ;
		// Tall enough to hold the banner plus the body, so the extra area is filled once the
		// content slides up in long mode.
		int top_view_height = (common.BodyHeight + common.TopBannerHeight + common.TopMarginHeight);
		// on_item_click_listener and on_click_listener must already be set, because
		// TopViewGroup.start() hands them to the template list at creation time.
		top_view = new TopViewGroup(context);
		top_view.start();
		addView (top_view , common.ScreenWidth,top_view_height);
        // A duration of 0 applies the offset at once, placing top_view below the header before the
        // first layout.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(top_view, 
        		"translationY", 0 , common.HeaderHeight );
        //ヘッダーの高さだけ下げる
        objectAnimator.setDuration(0);
        objectAnimator.start();
        //ヘッダーを前に
		bringChildToFront(header_view);
        // Moves the header up by top_view's full height; with zero duration it takes effect
        // immediately, and bringChildToFront above keeps it drawn on top of top_view.
        objectAnimator = ObjectAnimator.ofFloat(header_view, 
        		"translationY", 0 , -top_view_height );
        objectAnimator.setDuration(0);
        objectAnimator.start();
		
		isLongMode = false ; //default
		// Applies the short-mode position and list height right away, with the usual 400 ms
		// animation.
		moveTopView() ;

	}
	//ヘッダーと共通なのでオーバーライド
	@Override
	public void setUserLevel(int ul){
		// Runs the superclass first so that user_level is updated before it is compared with 2.
		super.setUserLevel(ul); //super 
		if (user_level == 2) {
			page_suffix = "_pro" ;
		} else {
			page_suffix = "" ;
		}
		//ヘッダー画像を設定
		if (header_view != null) {
			// Builds a resource name such as "header_top" or "header_top_pro" from page and
			// page_suffix. The header_view null check lets this run before the header exists
			// without failing.
			int resId = getResources().getIdentifier(
					"header_" + page + page_suffix , 
					"drawable" , 
					context.getPackageName());
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),resId);
			header_view.header_image_view.setImageBitmap(bmp);
		}
	}
	AdapterView.OnItemClickListener on_item_click_listener ;
	/**
	 * Must be called before start(), since TopViewGroup.start() passes the current value to
	 * TopTempList only once.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener o) {
		on_item_click_listener = o ;
	}
	int tempListHeightShort ; //セッション内での高さを固定にする
	int tempListHeightLong ; //上に上げた時の高さ
	/**
	 * Both branches animate from 0, so each call replays the slide from the unshifted position.
	 * Long mode ends at HeaderHeight minus the banner and one margin, for example 120 - 100 - 10 =
	 * 10, which hides the banner. The list height is set along with the move, so the list fills
	 * the space that is freed or taken back.
	 */
	private void moveTopView() {
		if (isLongMode) {
	        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(top_view, 
	        		"translationY", 0 , common.HeaderHeight - common.TopBannerHeight - common.TopMarginHeight);
	        objectAnimator.setDuration(400);
	        objectAnimator.start();
	        top_view.top_temp_list.setLayoutParams( 
	        		new LinearLayout.LayoutParams ( common.ScreenWidth , tempListHeightLong + common.TopMarginHeight ) );			
		} else {
	        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(top_view, 
	        		"translationY", 0 , common.HeaderHeight);
	        objectAnimator.setDuration(400);
	        objectAnimator.start();
	        top_view.top_temp_list.setLayoutParams( 
	        		new LinearLayout.LayoutParams ( common.ScreenWidth , tempListHeightShort + common.TopMarginHeight) );			
		}
	}
	private void tempScrollUP() {	
		moveTopView() ;
	}	
	private void tempScrollDown() {
		moveTopView() ;
	}
	/**
	 * Renders text as a bitmap the width of the text and TopSCTabHeight tall: white when is_active
	 * is true, otherwise a muted brown. It uses 40 px text and, when given, type_face.
	 */
	private Bitmap imageWithText (String text , Typeface type_face , boolean is_active) {
		TextView text_view = new TextView(context) ;
		int text_color ;
		int font_weight = Typeface.NORMAL ;
		int font_size = 40 ;
		if (is_active) {
			text_color = Color.argb(255, 255, 255, 255);
		} else {
			text_color = Color.argb(255, 163, 136, 121);
		}
		if (type_face != null) text_view.setTypeface(type_face, font_weight);
		text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,font_size) ;
		text_view.setText (text);
		//テキスト幅を取得
		int image_width = (int)Layout.getDesiredWidth (
				text_view.getText(),
				text_view.getPaint());
		//現在のwidth取得では取れない
		text_view.setTextColor(text_color) ;	
		text_view.setWidth (
				image_width); //実寸での幅
		text_view.setHeight(common.TopSCTabHeight); //タブの高さ
		text_view.setGravity(Gravity.LEFT | Gravity.CENTER);

		text_view.setDrawingCacheEnabled(true);
		// Measuring with UNSPECIFIED lets the view take the width and height set just above, and
		// layout() fixes those bounds so the drawing cache can render.
		text_view.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				);
		text_view.layout(0, 0, text_view.getMeasuredWidth(), text_view.getMeasuredHeight());
		text_view.buildDrawingCache(true);  
		// The bitmap is taken from the cache before destroyDrawingCache() releases it, so the
		// returned bitmap outlives the temporary TextView.
		Bitmap bitmap = Bitmap.createBitmap(text_view.getDrawingCache());
		text_view.destroyDrawingCache();  
		text_view.setDrawingCacheEnabled(false);	
		return bitmap ;
	}	
	/**
	 * Inner view, so it reads the outer class's scParam, scParamBitmap, user_level, common,
	 * isLongMode and list heights. It also handles every click from its tabs, sub-tabs and banner.
	 */
	public class TopViewGroup extends LinearLayout implements View.OnClickListener{
		ImageButton cb, sb, gb, top_banner_ib ;
		ImageButton [][] qb  ;
		FrameLayout [] frameLayout ;
		HorizontalScrollView [] scrollView ;
		ImageView [] sankakuIV ;
		TopTempList top_temp_list ;
		/**
		 * These margins are in the same units as scParam widths and are passed through common.intQ
		 * wherever they set a pixel size or padding.
		 */
		int TOP_CAT_MARGIN = 12 ;
		int TOP_STYLE_MARGIN = 12 ;
		int TOP_GTAB_MARGIN = 12 ;
		int TOP_CAT_MARGIN_LEFT = 10 ;
		int TOP_STYLE_MARGIN_LEFT = 10 ;
		int TOP_GTAB_MARGIN_LEFT = 10 ;
		int TOP_MARGIN_RIGHT = 10 ;
		
		public TopViewGroup(Context cn) {
			super(cn);
		}
		public void start() {
	    	this.setLayoutParams( 
	        		new LinearLayout.LayoutParams ( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT ) );    	
	    	this.setOrientation(LinearLayout.VERTICAL);		
	    	this.setBackgroundColor(Color.WHITE);
	    	
	    	//バナー ##########################################
	    	
	    	top_banner_ib = new ImageButton(context) ;
	    	top_banner_ib.setBackgroundColor(Color.WHITE);
			top_banner_ib.setOnClickListener(this);
			top_banner_ib.setScaleType(ScaleType.FIT_XY);
			top_banner_ib.setPadding(0, common.TopMarginHeight,
					0,
					0);
			top_banner_ib.setTag(R.string.TAG_KEY_PAGE, page);
			top_banner_ib.setTag(R.string.TAG_KEY_KIND, "top_banner");
			
			top_banner_ib.setImageResource(R.drawable.banner_top);			
			addView (top_banner_ib , common.ScreenWidth , common.TopBannerHeight + common.TopMarginHeight);
			// Passes true as reload_flg on the first build, as updateBitmapTopBanner forwards it.
			updateBitmapTopBanner(true) ;
			//tab ################################################
			LinearLayout tbscv = new LinearLayout (context);
			tbscv.setOrientation(LinearLayout.HORIZONTAL) ;
			tbscv.setBackgroundColor(Color.WHITE);
			tbscv.setPadding(0, common.TopMarginHeight,	0,0);
			addView (tbscv , common.ScreenWidth , common.TopTabHeight + common.TopMarginHeight);
			// The group tab button exists only for user_level 2, so any code that touches gb must
			// be reached only in that mode.
			if (user_level == 2) {
				gb = new ImageButton(context) ;
				gb.setOnClickListener(this);
				gb.setImageResource(R.drawable.btn_top_tab_group_on_pro);
				gb.setScaleType(ScaleType.FIT_XY);
				gb.setPadding(0, 0, 0, 0);
				gb.setTag(R.string.TAG_KEY_KIND, "tab_gtab");
				tbscv.addView(gb, common.ScreenWidth / 3 , common.TopTabHeight);	
			}
			cb = new ImageButton(context) ;
			cb.setOnClickListener(this);
			if (user_level == 2) {
				cb.setImageResource(R.drawable.btn_top_tab_style_off_pro);
			} else {
				cb.setImageResource(R.drawable.btn_top_tab_style_on);				
			}
			cb.setScaleType(ScaleType.FIT_XY);
			cb.setPadding(0, 0, 0, 0);
			cb.setTag(R.string.TAG_KEY_KIND, "tab_cat");
			// The two or three tab buttons share the screen width: a third each in pro mode,
			// otherwise a half each.
			tbscv.addView(cb, common.ScreenWidth / (user_level == 2 ? 3 : 2 ) , common.TopTabHeight);	
			
			sb = new ImageButton(context) ;
			sb.setOnClickListener(this);
			if (user_level == 2) {
				sb.setImageResource(R.drawable.btn_top_tab_cat_off_pro);
			} else {
				sb.setImageResource(R.drawable.btn_top_tab_cat_off);				
			}
			sb.setScaleType(ScaleType.FIT_XY);
			sb.setPadding(0, 0, 0, 0);
			sb.setTag(R.string.TAG_KEY_KIND, "tab_style");
			tbscv.addView (sb, common.ScreenWidth / (user_level == 2 ? 3 : 2) , common.TopTabHeight);		
			//タブごとのメニュー #################################
			FrameLayout scTabViewGroup = new FrameLayout(context);
			addView( scTabViewGroup , common.ScreenWidth , common.TopSCTabHeight);
			
	    	scrollView = new HorizontalScrollView [3] ;
	    	FrameLayout[] frameLayout = new FrameLayout [3] ;
	    	LinearLayout[] linearLayout = new LinearLayout[3] ;
	    	sankakuIV = new ImageView [3] ;
	    	qb = new ImageButton[3][];
	    	for(int i=0; i<3; i++){	    		
	    		qb[i] = new ImageButton[scParam[i].length];
	    		
	    		scrollView[i] = new HorizontalScrollView (context);
	    		scrollView[i].setPadding(0, 0, 0, 0);
	    		scrollView[i].setBackgroundColor(Color.rgb(126, 93, 76));	    		
	    		scrollView[i].setHorizontalScrollBarEnabled(false);
				scTabViewGroup.addView (scrollView[i] , common.ScreenWidth , common.TopSCTabHeight);
	    		frameLayout[i] = new FrameLayout(context);
	    		linearLayout[i] = new LinearLayout (context);
				linearLayout[i].setOrientation(LinearLayout.HORIZONTAL);
				ImageButton b ;
				int total_left = 0 ;
				for(int j=0; j<scParam[i].length; j++){	    			
					// The first button in a strip uses the left margin and later ones use the gap
					// margin. The margin is applied as left padding inside the button, so the
					// button is wider than its label.
					int qb_margin_left = common.intQ( j == 0 ? 
							(i == 0 ? TOP_CAT_MARGIN_LEFT : (i == 1 ? TOP_STYLE_MARGIN_LEFT : TOP_GTAB_MARGIN_LEFT) ) :
							(i == 0 ? TOP_CAT_MARGIN : (i == 1 ? TOP_STYLE_MARGIN : TOP_GTAB_MARGIN) ) );
					// Sums each button's full width, so the content width is the sum of the button
					// widths plus the right margin. For example, widths 40 and 47 become
					// intQ(40)+intQ(10) + intQ(47)+intQ(12) + intQ(10).
					total_left += (common.intQ(Integer.parseInt(scParam[i][j][2])) + qb_margin_left) ;
					b = qb[i][j] = new ImageButton(context) ;
					b.setOnClickListener(this);
					b.setBackgroundColor(Color.TRANSPARENT);
					b.setScaleType(ScaleType.FIT_XY);
					b.setPadding(qb_margin_left, 0, 0, 0);
					b.setTag(R.string.TAG_KEY_KIND, "sc");
					// Stores the item index as a string; onClick parses it back to pick the entry
					// in scParam.
					b.setTag(R.string.TAG_KEY_SELECTED, "" + j);
					linearLayout[i].addView (b , common.intQ(Integer.parseInt(scParam[i][j][2])) + qb_margin_left, common.TopSCTabHeight);
				}
				total_left += common.intQ(TOP_MARGIN_RIGHT) ;
	    		frameLayout[i].addView(linearLayout[i] , total_left , common.TopSCTabHeight);
	    		scrollView[i].addView (frameLayout[i] , total_left , common.TopSCTabHeight);
	    		
	    		sankakuIV[i] = new ImageView(context) ;
	    		sankakuIV[i].setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_top_tab_selected));
	    		// Placed near the bottom of the strip; scChange() resets the left padding to move
	    		// it under the selected button.
	    		sankakuIV[i].setPadding(0,common.TopSCTabHeight - common.intQ(5), 0, 0);
	    		frameLayout[i].addView(sankakuIV[i]);
	    	}
	    	//最初に選ばれる
	    	common.selectedCat = 1;
	    	common.selectedStyle = 99999999;
	    	common.selectedGtab = 99999999;
	    	
	    	top_temp_list = new TopTempList(context,common);
	    	top_temp_list.setOnClickListener(on_click_listener) ;
	    	top_temp_list.setOnItemClickListener(on_item_click_listener) ;
	    	top_temp_list.start();
			top_temp_list.setPadding(0, common.TopMarginHeight,	0,0);
	    	// Starts at the short height; moveTopView() later swaps in the long height when
	    	// isLongMode changes.
	    	addView(top_temp_list,
	        		common.ScreenWidth,
	        		tempListHeightShort + common.TopMarginHeight);       		

	    	top_temp_list.updateList(); //呼んでおく

	    	// Any message other than "scroll_up" counts as scrolling down. The isLongMode checks
	    	// make repeated messages in the same direction no-ops, so the animation is not
	    	// replayed.
	    	top_temp_list.setQListener(new QListener () {
				@Override
				public void sendQ(Object[] para) {
				if (((String)para[0]).equals("scroll_up")) {
					if (!isLongMode) {
						isLongMode = true ;
						tempScrollUP() ;
					}
				} else {
					if (isLongMode) {
						isLongMode = false ;
						tempScrollDown() ;
					}	
				}
				}});	    	
			// Pro mode opens on the group tab, other levels on tab 0; this must be set before
			// styleCatChange, which reads selectedTab only through its argument.
			if (user_level == 2) {
				common.selectedTab = 2;
			} else {
				common.selectedTab = 0;			
			}
			styleCatChange(common.selectedTab) ;
	    	// Selects item 0 of each strip, so the selected ids in common become the first entry
	    	// of each tab. This replaces the values set a few lines above.
	    	scChange(0,0);
	    	scChange(1,0);
			// Tab 2 is skipped when it has no items, because index 0 would be past the end of
			// scParam[2] and qb[2].
			if (user_level == 2 && scParam[2].length > 0) {
				scChange(2,0);
			}			

		}

		public void updateBitmapTopBanner(boolean reload_flg) {
 	    	CacheImageFromWeb cache_image_from_web = 
					new CacheImageFromWeb(context,common);
	    	cache_image_from_web.getBitmapTopBanner(top_banner_ib,context,reload_flg) ; //キャッシュがない場合はロードして更新する
	    	top_banner_ib.setScaleType (ScaleType.FIT_XY) ;		 
		}
		
		@Override
		public void onClick(View v) { 
			// Dispatches on the kind tag set when each button was built; views with any other kind
			// fall through and do nothing.
			if(v.getTag(R.string.TAG_KEY_KIND).equals("tab_cat")){
				styleCatExec(0);
			} else if (v.getTag(R.string.TAG_KEY_KIND).equals("tab_style")){
				styleCatExec(1);
			} else if (v.getTag(R.string.TAG_KEY_KIND).equals("tab_gtab")){
				styleCatExec(2);
			} else if (v.getTag(R.string.TAG_KEY_KIND).equals("sc")){
				scExec( Integer.parseInt(""+ v.getTag(R.string.TAG_KEY_SELECTED)) );
			} else if (v.getTag(R.string.TAG_KEY_KIND).equals("top_banner")){
				if (isLongMode) {
					return ; //「長いとイベントを発生させない」
				}
				//クリックされたことにする
				View vv = new View(context);
				vv.setTag(R.string.TAG_KEY_PAGE, page);
				if (isBannerKokoku) {
					vv.setTag(R.string.TAG_KEY_KIND,"top_banner_kokoku");
				} else {
					vv.setTag(R.string.TAG_KEY_KIND,"top_banner");
				}
				on_click_listener.onClick(vv);
			}
		}
		/**
		 * Re-clicking the current tab is ignored, so no redraw, list update or log entry happens.
		 * Logs with code 25 and the tab number only on a real change.
		 */
		public void styleCatExec(int sender) { //0はカテゴリ　1はスタイル　2はグループ
			//カテゴリー、スタイル、グループを変更
			if (sender != common.selectedTab){
				styleCatChange(sender) ;
				common.write_log(25, sender ,-1);
			}
		}
		/**
		 * The image switch does not check user_level for case 2; that case uses gb, which exists
		 * only in pro mode, and tab 2 can only be chosen there.
		 */
		private void styleCatChange(int tab) {
			common.selectedTab = tab ;
			switch (tab) {
			case 0 : 
				if (user_level == 2) {
					cb.setImageResource(R.drawable.btn_top_tab_style_on_pro);
					sb.setImageResource(R.drawable.btn_top_tab_cat_off_pro);
					gb.setImageResource(R.drawable.btn_top_tab_group_off_pro);
				} else {
					cb.setImageResource(R.drawable.btn_top_tab_style_on);
					sb.setImageResource(R.drawable.btn_top_tab_cat_off);
				}
				break ;
			case 1 :
				if (user_level == 2) {
					cb.setImageResource(R.drawable.btn_top_tab_style_off_pro);
					sb.setImageResource(R.drawable.btn_top_tab_cat_on_pro);
					gb.setImageResource(R.drawable.btn_top_tab_group_off_pro);
				} else {
					cb.setImageResource(R.drawable.btn_top_tab_style_off);
					sb.setImageResource(R.drawable.btn_top_tab_cat_on);
				}
				break ;
			case 2 :
				cb.setImageResource(R.drawable.btn_top_tab_style_off_pro);
				sb.setImageResource(R.drawable.btn_top_tab_cat_off_pro);
				gb.setImageResource(R.drawable.btn_top_tab_group_on_pro);
				break ;
			default :
				break ;
			}
			switch (tab) { //横scrollViewの見える切り替え
			case 0 : 	
				scrollView[0].setVisibility(View.VISIBLE);
				scrollView[1].setVisibility(View.INVISIBLE);
				scrollView[2].setVisibility(View.INVISIBLE);
				break ;
			case 1 : 	
				scrollView[0].setVisibility(View.INVISIBLE);
				scrollView[1].setVisibility(View.VISIBLE);
				scrollView[2].setVisibility(View.INVISIBLE);
				break ;
			case 2 : 	
				scrollView[0].setVisibility(View.INVISIBLE);
				scrollView[1].setVisibility(View.INVISIBLE);
				scrollView[2].setVisibility(View.VISIBLE);
				break ;
			default :
				break ;
			}
			top_temp_list.updateList(); //ここで入れる		
		}
		/**
		 * Compares the clicked item's id with the stored id for the current tab, so tapping the
		 * selected item again does nothing. A change is applied and then logged with code 1, 2 or
		 * 42 by tab.
		 */
		public void scExec(int sender) { //senderは配列番号
			if (
					(common.selectedTab == 0 &&	common.selectedCat != Integer.parseInt(scParam[0][sender][1])) || 
					(common.selectedTab == 1 &&	common.selectedStyle != Integer.parseInt(scParam[1][sender][1])) ||
					(common.selectedTab == 2 &&	common.selectedGtab != Integer.parseInt(scParam[2][sender][1]))  
					){ //カテゴリーに変更があれば繰り替える
				Log.d("scExec",""+sender) ;
				scChange(common.selectedTab,sender) ;
				switch (common.selectedTab){
				case 0:
					common.write_log(1,Integer.parseInt(scParam[common.selectedTab][sender][1]),-1) ;
					break ;
				case 1:
					common.write_log(2,Integer.parseInt(scParam[common.selectedTab][sender][1]),-1) ;		
					break ;
				case 2:
					common.write_log(42,Integer.parseInt(scParam[common.selectedTab][sender][1]),-1) ;
					break ;
				}
			}
		}
		/**
		 * Stores the chosen id, switches every button in the strip between its active and inactive
		 * bitmap, moves sankakuIV under the chosen button, and refreshes the list.
		 */
		private void scChange(int tab , int index){		
			switch(tab) { //変数の切り替え
			case 0 :
            	common.selectedCat = Integer.parseInt(scParam[tab][index][1]);
				break ;
			case 1 :
            	common.selectedStyle = Integer.parseInt(scParam[tab][index][1]);
				break ;
			case 2 :
            	common.selectedGtab = Integer.parseInt(scParam[tab][index][1]);
				break ;
			default :
        		break ;
			}
			
			// Starts at the strip's left margin and, in the loop, adds gap plus width for each
			// item before index. For example, tab 0 with index 2 and widths 40 and 47 gives 10 +
			// (12+40) + (12+47) = 121.
			int sankaku_x ;
			if (tab == 0) {
				sankaku_x = TOP_CAT_MARGIN_LEFT ;
			} else if(tab == 1) {
				sankaku_x = TOP_STYLE_MARGIN_LEFT ;			
			} else {
				sankaku_x = TOP_GTAB_MARGIN_LEFT ; 
			}
			int i = 0 , mr ;
			boolean match_flg = false ;
			int qb_width = 0 ;
			String id_name ;
			for(i = 0 ; i < scParam[tab].length ; i++){
				id_name = "" ;
				switch (tab){ //画像名の組み立て
				case 0: id_name = "btn_top_cat_" + scParam[tab][i][1] + "_" + (i==index? "on" : "off") ; break ;
				case 1: id_name = "btn_top_style_" + scParam[tab][i][1] + "_" + (i==index? "on" : "off") ; break ;
				case 2: id_name = "btn_top_style_" + scParam[tab][i][1] + "_" + (i==index? "on" : "off") ; break ;
				}
                int resId = getResources().getIdentifier(id_name, "drawable", context.getPackageName());
      			qb[tab][i].setImageBitmap(scParamBitmap[tab][i][i==index ? 1: 0]);
      			// Once the chosen item is reached, match_flg stops the loop from adding more
      			// widths, while it still sets the bitmaps for the items after it.
      			if(i == index) {
      				match_flg = true ;
      				qb_width = Integer.parseInt(scParam[tab][i][2]) ;	
      			}
				if (!match_flg) {	
					mr = Integer.parseInt(scParam[tab][i][2]) ;
					sankaku_x += (tab == 0 ? TOP_CAT_MARGIN : (tab == 1 ? TOP_STYLE_MARGIN : TOP_GTAB_MARGIN )) + mr ;
				}
			}
			
			// Centres the marker under the chosen button: half its width plus its left offset,
			// minus 6. With the example above and a width of 49, that is intQ(24 + 121 - 6) =
			// intQ(139).
			sankakuIV[tab].setPadding(common.intQ((qb_width / 2) + sankaku_x - 6), common.TopSCTabHeight - common.intQ(5), 0, 0);
			
			//ページングはここでリセットしない			
			top_temp_list.updateList();

		}
		
	}
	

	
}
