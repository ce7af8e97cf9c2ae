/*
 * Builds a vertical page container whose optional top header is chosen by the page string: start()
 * creates a HeaderViewGroup, which stacks a named header bitmap and a row of image buttons, plus a
 * hidden second button row on the edit page. The inner classes read the outer fields page,
 * page_suffix, common, on_click_listener and backbutton_padding_right when their own start() runs,
 * so those must be set before start(). Every button sends clicks to the one stored listener and
 * carries a page tag and a kind tag so the listener can tell the buttons apart.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PageViewGroup extends LinearLayout {
	protected Context context;
	/**
	 * Selects the header layout and its buttons; it is compared with equals, so it must be
	 * non-null when hasHeader is true and start() is called.
	 */
	protected String page;
	protected Common common;
	protected HeaderViewGroup header_view;
	/**
	 * Off by default, so start() adds no header unless this is set true first.
	 */
	protected boolean hasHeader=false;
	/**
	 * Shared by every header button and read when each button is created, so changing it after
	 * start() does not reach buttons already built.
	 */
	protected OnClickListener on_click_listener;
	protected boolean isStarted=false;
	protected int user_level;
	protected int is_salesman;
	/**
	 * Extra right padding on the back button, in the units common.intQ takes; the edit page's
	 * photo button gives the same amount back, so the row width is unchanged.
	 */
	int backbutton_padding_right=15;
	/**
	 * Used only as the tail of the header drawable name.
	 */
	protected String page_suffix="";
	
	public PageViewGroup(Context context,Common common){
		super(context);
		this.setOrientation(VERTICAL);
		this.context=context;
		this.common=common;
	}
	/**
	 * The header is added first, so as the first child of this vertical layout it sits above any
	 * children added afterwards.
	 */
	public void start(){
		if(hasHeader){
			header_view=new HeaderViewGroup(context);
			header_view.start();
			this.addView(header_view);
		}
		isStarted=true;
	}
	/**
	 * Overrides View.setOnClickListener but only stores the listener, so clicks on this layout
	 * itself are not handled; the header buttons built by start() use it, so call this before
	 * start().
	 */
	public void setOnClickListener(OnClickListener o){ on_click_listener=o; }
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // The size from each spec is used whatever its mode, so the page takes all the width and
	    // height its parent offers, even under AT_MOST.
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    this.setMeasuredDimension(width, height);
	}
	
	public void setUserLevel(int ul){user_level=ul;}
	public void setIsSalesman(int is){is_salesman=is;}
	
	public
class HeaderViewGroup extends FrameLayout {
	ImageView header_image_view;
	HeaderButtonViewGroup hbv;
	HeaderButtonViewGroupImageEdit hbvi;
	public
	HeaderViewGroup(Context context){
		super(context);
	}
	public
	void start(){
		// On the edit page, which gets no header bitmap, this fill is all that shows behind the
		// buttons.
		this.setBackgroundColor(Color.rgb(126, 93, 76));
		// The side menu header is only as wide as the side menu; all other headers span the
		// screen, and both sizes are used as is rather than through intQ.
		if(page.equals("sidemenu")){
			this.setLayoutParams(new FrameLayout.LayoutParams(common.SidemenuWidth,common.HeaderHeight));
		}else{
			this.setLayoutParams(new FrameLayout.LayoutParams(common.ScreenWidth,common.HeaderHeight));
		}
		if(!page.equals("edit")){
			String header_name="header_"+page+page_suffix;
			// header image is looked up by name, e.g. "header_web"
			int resId=getResources().getIdentifier(header_name, "drawable", context.getPackageName());
			Bitmap bmp=BitmapFactory.decodeResource(getResources(), resId);
			header_image_view=new ImageView(context);
			header_image_view.setImageBitmap(bmp);
			header_image_view.setScaleType(ImageView.ScaleType.FIT_XY);
			// Added without layout params, so FrameLayout gives it match_parent both ways and
			// FIT_XY stretches the bitmap over the whole header.
			this.addView(header_image_view);
		}
		hbv=new HeaderButtonViewGroup(context);
		hbv.start();
		this.addView(hbv);
		if(page.equals("edit")){
			hbvi=new HeaderButtonViewGroupImageEdit(context);
			hbvi.start();
			// Starts hidden, stacked over hbv in the same frame.
			hbvi.setVisibility(INVISIBLE);
			this.addView(hbvi);
		}
	}
}

public
class HeaderButtonViewGroup extends LinearLayout {
	ImageButton header_web_back_button;
	ImageButton header_web_copy_button;
	ImageButton header_web_sidemenu_button;
	public
	HeaderButtonViewGroup(Context context){
		super(context);
	}
	public
	void start(){
		this.setOrientation(HORIZONTAL);

		// Edit and effect pages both start with the same back image, but tagged "back" and "ok"
		// respectively, so their clicks can be told apart.
		if(page.equals("edit")){
			ImageButton ib=new ImageButton(context);
			ib.setOnClickListener(on_click_listener);
			ib.setImageResource(R.drawable.btn_header_back);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setPadding(common.intQ(5), common.intQ(12), common.intQ(backbutton_padding_right), common.intQ(11));
			ib.setTag(R.string.TAG_KEY_PAGE, page);
			ib.setTag(R.string.TAG_KEY_KIND, "back");
			// Width 27+15=42: the image keeps its 27 units and the extra 15 become right padding.
			this.addView(ib,common.intQ(27+backbutton_padding_right),common.intQ(46));
		}
		if(page.equals("effect")){
			ImageButton ib=new ImageButton(context);
			ib.setOnClickListener(on_click_listener);
			ib.setImageResource(R.drawable.btn_header_back);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setPadding(common.intQ(5), common.intQ(12), common.intQ(backbutton_padding_right), common.intQ(11));
			ib.setTag(R.string.TAG_KEY_PAGE, page);
			ib.setTag(R.string.TAG_KEY_KIND, "ok");
			this.addView(ib,common.intQ(27+backbutton_padding_right),common.intQ(46));
		}
		if(page.equals("edit")){
			ImageButton ib=new ImageButton(context);
			ib.setOnClickListener(on_click_listener);
			ib.setImageResource(R.drawable.button_neo_photo);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			// Left padding 21-15=6 and width 69-15=54 give back the 15 the back button took, so
			// back plus photo is 42+54=96, the same as 27+69.
			ib.setPadding(common.intQ(21-backbutton_padding_right), common.intQ(0), 0, 0);
			ib.setTag(R.string.TAG_KEY_PAGE, page);
			ib.setTag(R.string.TAG_KEY_KIND, "photo");
			this.addView(ib,common.intQ(69-backbutton_padding_right),common.intQ(46));
			ib=new ImageButton(context);
			ib.setOnClickListener(on_click_listener);
			ib.setImageResource(R.drawable.button_neo_text);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setPadding(common.intQ(21), common.intQ(0), 0, 0);
			ib.setTag(R.string.TAG_KEY_PAGE, page);
			ib.setTag(R.string.TAG_KEY_KIND, "text");
			this.addView(ib,common.intQ(67),common.intQ(46));
			ib=new ImageButton(context);
			ib.setOnClickListener(on_click_listener);
			ib.setImageResource(R.drawable.button_neo_print);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setPadding(common.intQ(20), common.intQ(0), 0, 0);
			ib.setTag(R.string.TAG_KEY_PAGE, page);
			ib.setTag(R.string.TAG_KEY_KIND, "print");
			this.addView(ib,common.intQ(68),common.intQ(46));
			ib=new ImageButton(context);
			ib.setOnClickListener(on_click_listener);
			ib.setImageResource(R.drawable.button_neo_share);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setPadding(common.intQ(17), common.intQ(0), 0, 0);
			ib.setTag(R.string.TAG_KEY_PAGE, page);
			ib.setTag(R.string.TAG_KEY_KIND, "share");
			this.addView(ib,common.intQ(70),common.intQ(46));
		}

		// Web row: back 42, spacer 209.5, copy 29, then the shared side menu block further down,
		// which gets a 4-unit spacer here.
		if(page.equals("web")){
			header_web_back_button=new ImageButton(context);
			header_web_back_button.setOnClickListener(on_click_listener);
			header_web_back_button.setImageResource(R.drawable.btn_header_back);
			header_web_back_button.setBackgroundColor(Color.TRANSPARENT);
			header_web_back_button.setScaleType(ImageView.ScaleType.FIT_XY);
			header_web_back_button.setPadding(common.intQ(5), common.intQ(11), common.intQ(backbutton_padding_right), common.intQ(11));
			header_web_back_button.setTag(R.string.TAG_KEY_PAGE, page);
			header_web_back_button.setTag(R.string.TAG_KEY_KIND, "left");
			
			this.addView(header_web_back_button,common.intQ(27+backbutton_padding_right),common.intQ(45));
			
			// The dummy bitmap only fills a gap; its layout width sets the spacing and the 10-unit
			// height keeps it low.
			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.dummy);
			ImageView iv=new ImageView(context);
			iv.setImageBitmap(bmp);
			this.addView(iv,common.intQ(209.5f),common.intQ(10));
			header_web_copy_button=new ImageButton(context);
			header_web_copy_button.setOnClickListener(on_click_listener);
			header_web_copy_button.setImageResource(R.drawable.btn_header_copy);
			header_web_copy_button.setBackgroundColor(Color.TRANSPARENT);
			header_web_copy_button.setScaleType(ImageView.ScaleType.FIT_XY);
			header_web_copy_button.setPadding(common.intQ(0), common.intQ(0), 0, 0);
			header_web_copy_button.setTag(R.string.TAG_KEY_PAGE, page);
			header_web_copy_button.setTag(R.string.TAG_KEY_KIND, "copy_url");
			// HeaderHeight is passed as is, unlike the intQ sizes around it.
			this.addView(header_web_copy_button,common.intQ(29),common.HeaderHeight);
		}
		if(page.equals("temp")){
			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.dummy);
			ImageView iv=new ImageView(context);
			iv.setImageBitmap(bmp);
			this.addView(iv,common.intQ(203),common.intQ(10));
			ImageButton ib=new ImageButton(context);
			ib.setOnClickListener(on_click_listener);
			ib.setImageResource(R.drawable.button_help);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setPadding(common.intQ(0), common.intQ(15), 0, 0);
			ib.setTag(R.string.TAG_KEY_PAGE, page);
			ib.setTag(R.string.TAG_KEY_KIND, "help");
			this.addView(ib,common.intQ(42),common.intQ(67));
		}

		// The spacer is SidemenuWidth minus intQ(40), leaving room at the right end for the
		// 38-wide close button.
		if(page.equals("sidemenu")){
			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.dummy);
			ImageView iv=new ImageView(context);
			iv.setImageBitmap(bmp);
			this.addView(iv,common.SidemenuWidth-common.intQ(40),common.intQ(10));
			ImageButton ib=new ImageButton(context);
			ib.setOnClickListener(on_click_listener);
			ib.setImageResource(R.drawable.btn_header_x);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setScaleType(ImageView.ScaleType.FIT_XY);
			ib.setPadding(common.intQ(0), common.intQ(4), 0, 0);
			ib.setTag(R.string.TAG_KEY_PAGE, page);
			ib.setTag(R.string.TAG_KEY_KIND, "99");
			this.addView(ib,common.intQ(38),common.intQ(43));
		}
		
		// Every page except these four gets the side menu button, including web, temp and any
		// other page string.
		if(!page.equals("edit") && !page.equals("effect") && !page.equals("other") && !page.equals("sidemenu")){
			int offset=42;
			// offset is the width used before the spacer plus 42: with 42 the spacer is
			// 320-42+6=284, so the 36-wide button ends at 320 when nothing precedes it; on web the
			// back, spacer and copy items take 42+209.5+29=280.5, and offset 322 gives a 4 spacer
			// ending at 320.5.
			if(page.equals("web")) offset=280+42;

			Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.dummy);
			ImageView iv=new ImageView(context);
			iv.setImageBitmap(bmp);
			this.addView(iv,common.intQ(320-offset+6),common.intQ(10));
			header_web_sidemenu_button=new ImageButton(context);
			header_web_sidemenu_button.setOnClickListener(on_click_listener);
			header_web_sidemenu_button.setImageResource(R.drawable.btn_header_sidemenu);
			header_web_sidemenu_button.setBackgroundColor(Color.TRANSPARENT);
			header_web_sidemenu_button.setScaleType(ImageView.ScaleType.FIT_XY);
			header_web_sidemenu_button.setPadding(common.intQ(0), common.intQ(0), 0, 0);
			// Tagged with page "com" rather than the current page, so its clicks carry the same
			// page tag from every page.
			header_web_sidemenu_button.setTag(R.string.TAG_KEY_PAGE, "com");
			header_web_sidemenu_button.setTag(R.string.TAG_KEY_KIND, "open_sidemenu");
			this.addView(header_web_sidemenu_button,common.intQ(36),common.HeaderHeight);
		}
	}
}

public
class HeaderButtonViewGroupImageEdit extends LinearLayout {
	public
	HeaderButtonViewGroupImageEdit(Context context){
		super(context);
	}
	public
	void start(){
		this.setOrientation(HORIZONTAL);
		ImageButton ib=new ImageButton(context);
		ib.setOnClickListener(on_click_listener);
		ib.setImageResource(R.drawable.btn_header_back);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		// Unlike the back buttons in the first row, this one is 27 wide with no right padding.
		ib.setPadding(common.intQ(5), common.intQ(12), 0, 0);
		ib.setTag(R.string.TAG_KEY_PAGE, page);
		ib.setTag(R.string.TAG_KEY_KIND, "ok");
		this.addView(ib,common.intQ(27),common.intQ(35));

		ib=new ImageButton(context);
		ib.setOnClickListener(on_click_listener);
		ib.setImageResource(R.drawable.button_neo_ok);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setPadding(common.intQ(26), common.intQ(0), 0, 0);
		ib.setTag(R.string.TAG_KEY_PAGE, page);
		ib.setTag(R.string.TAG_KEY_KIND, "ok");
		this.addView(ib,common.intQ(69),common.intQ(46));
		ib=new ImageButton(context);
		ib.setOnClickListener(on_click_listener);
		ib.setImageResource(R.drawable.button_neo_camera);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setPadding(common.intQ(23), common.intQ(0), 0, 0);
		ib.setTag(R.string.TAG_KEY_PAGE, page);
		ib.setTag(R.string.TAG_KEY_KIND, "camera");
		this.addView(ib,common.intQ(66),common.intQ(46));
		ib=new ImageButton(context);
		ib.setOnClickListener(on_click_listener);
		ib.setImageResource(R.drawable.button_neo_album);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setPadding(common.intQ(21), common.intQ(0), 0, 0);
		ib.setTag(R.string.TAG_KEY_PAGE, page);
		ib.setTag(R.string.TAG_KEY_KIND, "album");
		this.addView(ib,common.intQ(72),common.intQ(46));
		ib=new ImageButton(context);
		ib.setOnClickListener(on_click_listener);
		ib.setImageResource(R.drawable.button_neo_effect);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setPadding(common.intQ(21), common.intQ(0), 0, 0);
		ib.setTag(R.string.TAG_KEY_PAGE, page);
		ib.setTag(R.string.TAG_KEY_KIND, "effect");
		this.addView(ib,common.intQ(65),common.intQ(46));
	}
}

}
