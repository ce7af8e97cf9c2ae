/*
 * Builds the print confirmation popup: a background image and, stacked over it, a column of three
 * image buttons tagged pouch, print and cancel. The background and the column get the same left
 * and top padding, so the buttons line up with the background image; the pouch image changes when
 * is_salesman is 1.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

///////////////////////////////////////////////////////////////////////////////////////
//印刷確認ポップアップ
///////////////////////////////////////////////////////////////////////////////////////
public class PopupPrint extends PopupBase {
	/*
	 * メインのレイアウト作成
	 */
	public PopupPrint(Context cn, Common co) {
		super(cn, co);
		page = "popup_print";
	}

	/*
	 * ポップアップの表示
	 */
	@Override
	public void start() {
		super.start();

		//余白
		int padding_top = (int)((double)(common.ScreenHeight - common.intQ(132) - common.intQ(63)) / 2);

		//背景
		ImageView iv = new ImageView(context);
		iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_editprint_msg));
		//パディング
		iv.setPadding(common.intQ(26), padding_top, 0, 0);
		//背景追加
		addView(iv, common.intQ(294), common.intQ(132) + padding_top);

		//ボタンレイアウト
		LinearLayout llc0 = new LinearLayout(context);
		llc0.setOrientation(LinearLayout.VERTICAL);
		llc0.setPadding(common.intQ(26), padding_top, 0, 0);
		this.addView(llc0, common.intQ(294), common.ScreenHeight);

		//巾着ボタン
		ImageButton ib00 = new ImageButton(context);
		if (is_salesman == 1) {
			ib00.setImageResource(R.drawable.s_editprint_pouch_no_yuryou);
		} else {
			ib00.setImageResource(R.drawable.s_editprint_pouch);
		}
		ib00.setBackgroundColor(Color.TRANSPARENT);
		ib00.setScaleType(ScaleType.FIT_XY);
		ib00.setOnClickListener(on_click_listener);
		ib00.setTag(R.string.TAG_KEY_PAGE, page);
		ib00.setTag(R.string.TAG_KEY_KIND, "pouch");
		// The 42 top padding places the first button inside the background image; the buttons
		// stack in the order they are added to the column.
		ib00.setPadding(common.intQ(13), common.intQ(42), 0, 0);
		llc0.addView(ib00, common.intQ(256), common.intQ(77));

		//印刷ボタン
		ImageButton ib01 = new ImageButton(context);
		ib01.setImageResource(R.drawable.s_editprint_print);
		ib01.setBackgroundColor(Color.TRANSPARENT);
		ib01.setScaleType(ScaleType.FIT_XY);
		ib01.setOnClickListener(on_click_listener);
		ib01.setTag(R.string.TAG_KEY_PAGE, page);
		ib01.setTag(R.string.TAG_KEY_KIND, "print");
		ib01.setPadding(common.intQ(13), common.intQ(7), 0, 0);
		llc0.addView(ib01, common.intQ(256), common.intQ(42));

		//キャンセルボタン
		ImageButton ib8 = new ImageButton(context);
		ib8.setImageResource(R.drawable.s_editprint_cancel);
		ib8.setBackgroundColor(Color.TRANSPARENT);
		ib8.setScaleType(ScaleType.FIT_XY);
		ib8.setOnClickListener(on_click_listener);
		ib8.setTag(R.string.TAG_KEY_PAGE, page);
		ib8.setTag(R.string.TAG_KEY_KIND, "cancel");
		//パディング
		ib8.setPadding(common.intQ(0), common.intQ(24), 0, 0);
		llc0.addView(ib8, common.intQ(268), common.intQ(63));

	}

}
