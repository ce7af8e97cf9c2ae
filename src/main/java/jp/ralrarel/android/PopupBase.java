/*
 * Base for full-screen popups: start() covers the popup with a stretched mask image, and
 * subclasses set page, call super.start() first, then add their own content on top wired to the
 * stored listener.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class PopupBase extends FrameLayout {
	protected Common common;
	protected int is_salesman;
	protected Context context;
	protected OnClickListener on_click_listener;
	protected String page;
	
	public PopupBase(Context context,Common common){
		super(context);
		this.context=context;
		this.common=common;
	}
	
	public void start(){
		ImageButton ib;

		// 背景
		ib=new ImageButton(context);
		ib.setImageResource(R.drawable.mask50);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setPadding(0, 0, 0, 0);
		this.addView(ib,common.ScreenWidth,common.intQ(569));
	}
	
	/**
	 * Stores the listener for subclass buttons instead of registering it on this view, so set it
	 * before start().
	 */
	public void setOnClickListener(OnClickListener o){ on_click_listener=o; }
	public void setIsSalesman(int is){is_salesman=is;}

}
