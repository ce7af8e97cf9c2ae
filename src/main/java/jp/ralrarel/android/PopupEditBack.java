/*
 * Shows a confirmation popup over the base mask: a message image and a row of ok and cancel
 * buttons, centred vertically, whose clicks reach the stored listener tagged with page
 * "popup_editback".
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PopupEditBack extends PopupBase {
	
	public PopupEditBack(Context context,Common common){
		super(context,common);
		page="popup_editback";
	}
	
	public void start(){
		LinearLayout llc0;
		ImageButton ib;
		ImageView iv;
		Bitmap bmp;

		super.start();

		// Centres the 80-tall message plus the 63 below it: if intQ(80) and intQ(63) were 80 and
		// 63 with ScreenHeight 600, padding_top would be (600-143)/2=228.
		int padding_top=(int)((common.ScreenHeight-common.intQ(80)-common.intQ(63))/2.0);
		
		iv=new ImageView(context);
		bmp=BitmapFactory.decodeResource(getResources(), R.drawable.s_editback_msg);
		iv.setImageBitmap(bmp);
		iv.setPadding(common.intQ(26), padding_top, 0, 0);
		// The height includes padding_top because that padding sits inside the view, leaving 80
		// units for the image below it.
		this.addView(iv,common.intQ(294),common.intQ(80)+padding_top);

		llc0=new LinearLayout(context);
		llc0.setOrientation(LinearLayout.HORIZONTAL);
		// Top padding of 88 past padding_top puts the buttons 8 below the 80-tall message; left
		// padding 26 plus the 130- and 138-wide buttons fills the 294 width.
		llc0.setPadding(common.intQ(26), common.intQ(88)+padding_top, 0, 0);
		this.addView(llc0,common.intQ(294),common.intQ(126)+padding_top);
		
		ib=new ImageButton(context);
		ib.setImageResource(R.drawable.s_editback_ok);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setOnClickListener(on_click_listener);
		ib.setTag(R.string.TAG_KEY_PAGE, page);
		ib.setTag(R.string.TAG_KEY_KIND, "ok");
		ib.setPadding(common.intQ(0), common.intQ(0), 0, 0);
		llc0.addView(ib,common.intQ(130),common.intQ(38));
	
		ib=new ImageButton(context);
		ib.setImageResource(R.drawable.s_editback_cancel);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setOnClickListener(on_click_listener);
		ib.setTag(R.string.TAG_KEY_PAGE, page);
		ib.setTag(R.string.TAG_KEY_KIND, "cancel");
		ib.setPadding(common.intQ(8), common.intQ(0), 0, 0);
		llc0.addView(ib,common.intQ(138),common.intQ(38));
	
	}
	
}
