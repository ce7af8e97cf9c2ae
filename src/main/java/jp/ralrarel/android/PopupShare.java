/*
 * Builds the share popup: a background image with a column of buttons laid over it, each tagged
 * with the page name and a kind such as save, mail or del. Two inputs change the layout:
 * is_salesman equal to 2 adds a Twitter/Facebook row and an Instagram button and picks the taller
 * background, and a selectedSaved other than -1 adds a delete button. Heights are summed first so
 * the top padding can centre the whole block.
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
//シェア確認ポップアップ
///////////////////////////////////////////////////////////////////////////////////////
public class PopupShare extends PopupBase {
	/*
	 * メインのレイアウト作成
	 */
	public PopupShare(Context cn, Common co) {
		super(cn, co);
		page = "popup_share";
	}

	/*
	 * ポップアップの表示
	 */
	@Override
	public void start() {
		super.start();

		//削除を表示するか
		boolean del = false;
		// del is true only when a saved item is selected; the delete button below tests the same
		// condition directly, so both checks must stay in step.
		if (common.selectedSaved != -1) {
			del = true;
		}

		//下部追加高さ
		int sub_height = 0;
		// The delete button needs 63 extra height, which enters the centring sum only when it is
		// shown.
		if (del) {
			sub_height = common.intQ(63);
		}

		//背景の高さ
		int s_back_height;
		// The 217 background is used when the Twitter/Facebook row is also added, 43 more than the
		// 174 one.
		if (is_salesman == 2) {
			s_back_height = common.intQ(217) ;
		} else {
			s_back_height = common.intQ(174) ;
		}

		//余白
		int padding_top = (int)((double)(common.ScreenHeight - s_back_height - common.intQ(63) - sub_height) / 2);


		//背景
		ImageView iv = new ImageView(context);
		//パディング
		iv.setPadding(common.intQ(26), padding_top, 0, 0);
		if (is_salesman == 2) {
			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_editshare_back));
		} else {
			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.s_editshare_back_short));
		}
		//背景追加
		addView(iv, common.intQ(294), common.intQ(44) + s_back_height + padding_top);

		//ボタンレイアウト
		LinearLayout llc0 = new LinearLayout(context);
		llc0.setOrientation(LinearLayout.VERTICAL);
		llc0.setPadding(common.intQ(26), padding_top, 0, 0);
		// The column gets the same left and top padding as the background so the buttons sit on
		// it; children appear top to bottom in the order they are added.
		this.addView(llc0, common.intQ(294), common.ScreenHeight);

		//保存ボタン
		ImageButton ib00 = new ImageButton(context);
		ib00.setImageResource(R.drawable.s_editshare_save);
		ib00.setBackgroundColor(Color.TRANSPARENT);
		ib00.setScaleType(ScaleType.FIT_XY);
		ib00.setOnClickListener(on_click_listener);
		ib00.setTag(R.string.TAG_KEY_PAGE, page);
		ib00.setTag(R.string.TAG_KEY_KIND, "save");
		//パディング
		ib00.setPadding(common.intQ(13), common.intQ(42), 0, 0);
		llc0.addView(ib00, common.intQ(256), common.intQ(77));

		//画像保存ボタン
		ImageButton ib01 = new ImageButton(context);
		ib01.setImageResource(R.drawable.s_editshare_image);
		ib01.setBackgroundColor(Color.TRANSPARENT);
		ib01.setScaleType(ScaleType.FIT_XY);
		ib01.setOnClickListener(on_click_listener);
		ib01.setTag(R.string.TAG_KEY_PAGE, page);
		ib01.setTag(R.string.TAG_KEY_KIND, "image");
		//パディング
		ib01.setPadding(common.intQ(13), common.intQ(7), 0, 0);
		llc0.addView(ib01, common.intQ(256), common.intQ(42));


		//メール送信ボタン
		ImageButton ib02 = new ImageButton(context);
		ib02.setImageResource(R.drawable.s_editshare_mail);
		ib02.setBackgroundColor(Color.TRANSPARENT);
		ib02.setScaleType(ScaleType.FIT_XY);
		ib02.setOnClickListener(on_click_listener);
		ib02.setTag(R.string.TAG_KEY_PAGE, page);
		ib02.setTag(R.string.TAG_KEY_KIND, "mail");
		//パディング
		ib02.setPadding(common.intQ(13), common.intQ(7), 0, 0);
		llc0.addView(ib02, common.intQ(256), common.intQ(42));

		//twitterボタン/facebookボタン
		if (is_salesman == 2) {
			// Each social row is 256 wide with 13 left padding: 117 + 126 (the latter including
			// the 9 gap padding) = 243 for the two buttons.
			LinearLayout llc1 = new LinearLayout(context);
			llc1.setOrientation(LinearLayout.HORIZONTAL);
			//パディング
			llc1.setPadding(common.intQ(13), common.intQ(7), 0, 0);
			llc0.addView(llc1, common.intQ(256), common.intQ(42));

			ImageButton ib03 = new ImageButton(context);
			ib03.setImageResource(R.drawable.s_editshare_twitter);
			ib03.setBackgroundColor(Color.TRANSPARENT);
			ib03.setScaleType(ScaleType.FIT_XY);
			ib03.setOnClickListener(on_click_listener);
			ib03.setTag(R.string.TAG_KEY_PAGE, page);
			ib03.setTag(R.string.TAG_KEY_KIND, "twitter");
			//パディング
			ib03.setPadding(common.intQ(0), 0, 0, 0);
			llc1.addView(ib03, common.intQ(117), common.intQ(35));

			ImageButton ib04 = new ImageButton(context);
			ib04.setImageResource(R.drawable.s_editshare_facebook);
			ib04.setBackgroundColor(Color.TRANSPARENT);
			ib04.setScaleType(ScaleType.FIT_XY);
			ib04.setOnClickListener(on_click_listener);
			ib04.setTag(R.string.TAG_KEY_PAGE, page);
			ib04.setTag(R.string.TAG_KEY_KIND, "facebook");
			//パディング
			ib04.setPadding(common.intQ(9), 0, 0, 0);
			llc1.addView(ib04, common.intQ(126), common.intQ(35));
		}

		//LINEボタン/instagramボタン
		LinearLayout llc2 = new LinearLayout(context);
		llc2.setOrientation(LinearLayout.HORIZONTAL);
		//パディング
		llc2.setPadding(common.intQ(13), common.intQ(7), 0, 0);
		llc0.addView(llc2, common.intQ(256), common.intQ(42));

		ImageButton ib05 = new ImageButton(context);
		// Without the Instagram button, LINE takes the whole row, so it uses the wide image and a
		// width of 243, the same as the two paired buttons together.
		if (is_salesman == 2) {
			ib05.setImageResource(R.drawable.s_editshare_line);
		} else {
			ib05.setImageResource(R.drawable.s_editshare_line_wide);
		}
		ib05.setBackgroundColor(Color.TRANSPARENT);
		ib05.setScaleType(ScaleType.FIT_XY);
		ib05.setOnClickListener(on_click_listener);
		ib05.setTag(R.string.TAG_KEY_PAGE, page);
		ib05.setTag(R.string.TAG_KEY_KIND, "line");
		//パディング
		ib05.setPadding(common.intQ(0), 0, 0, 0);
		if (is_salesman == 2) {
			llc2.addView(ib05, common.intQ(117), common.intQ(35));
		} else {
			llc2.addView(ib05, common.intQ(243), common.intQ(35));
		}

		if (is_salesman == 2) {
			ImageButton ib06 = new ImageButton(context);
			ib06.setImageResource(R.drawable.s_editshare_instagram);
			ib06.setBackgroundColor(Color.TRANSPARENT);
			ib06.setScaleType(ScaleType.FIT_XY);
			ib06.setOnClickListener(on_click_listener);
			ib06.setTag(R.string.TAG_KEY_PAGE, page);
			ib06.setTag(R.string.TAG_KEY_KIND, "instagram");
			//パディング
			ib06.setPadding(common.intQ(9), 0, 0, 0);
			llc2.addView(ib06, common.intQ(126), common.intQ(35));
		}

		//削除ボタン
		if (common.selectedSaved != -1) {
			ImageButton ib07 = new ImageButton(context);
			ib07.setImageResource(R.drawable.s_editshare_del);
			ib07.setBackgroundColor(Color.TRANSPARENT);
			ib07.setScaleType(ScaleType.FIT_XY);
			ib07.setOnClickListener(on_click_listener);
			ib07.setTag(R.string.TAG_KEY_PAGE, page);
			ib07.setTag(R.string.TAG_KEY_KIND, "del");
			//パディング
			ib07.setPadding(common.intQ(0), common.intQ(24), 0, 0);
			// The delete button takes the 63 height counted in sub_height, 24 of it as top gap.
			llc0.addView(ib07, common.intQ(268), common.intQ(63));
		}
		
		
		
		//キャンセルボタン
		ImageButton ib8 = new ImageButton(context);
		ib8.setImageResource(R.drawable.s_editshare_cancel);
		ib8.setBackgroundColor(Color.TRANSPARENT);
		ib8.setScaleType(ScaleType.FIT_XY);
		ib8.setOnClickListener(on_click_listener);
		ib8.setTag(R.string.TAG_KEY_PAGE, page);
		ib8.setTag(R.string.TAG_KEY_KIND, "cancel");
		//パディング
		if (del) {
			ib8.setPadding(common.intQ(0), common.intQ(9), 0, 0);
			llc0.addView(ib8, common.intQ(268), common.intQ(39 + 9));
		} else {
			ib8.setPadding(common.intQ(0), common.intQ(24), 0, 0);
			llc0.addView(ib8, common.intQ(268), common.intQ(63));
		}

	}

}
