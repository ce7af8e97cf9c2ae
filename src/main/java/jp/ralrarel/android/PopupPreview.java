/*
 * Builds the design preview popup: a vertical column holding the saved preview.png image and two
 * image buttons, with heights shrunk when the screen is shorter than the full layout. The
 * constructor sets the page name that each button is tagged with, and start adds the views after
 * super.start has run.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

///////////////////////////////////////////////////////////////////////////////////////
//デザイン決定ポップアップ
///////////////////////////////////////////////////////////////////////////////////////
public class PopupPreview extends PopupBase {
	/*
	 * メインのレイアウト作成
	 */
	public PopupPreview(Context cn, Common co) {
		super(cn, co);
		page = "popup_preview";
	}

	/*
	 * ポップアップの表示
	 */
	@Override
	public void start() {
		super.start();

		//背景の変形度
		double shukushou = 1;

		//余白
		int padding_top;
		//背景の全体高さ
		int s_back_height = common.intQ(482);
		//背景が小さくなる場合
		if (common.ScreenHeight < s_back_height) {
			//変形度の設定
			shukushou = (double)common.ScreenHeight / (double)s_back_height;
			//余白
			padding_top = 0;
		} else {
			//余白を設定
			padding_top = (int)((double)(common.ScreenHeight - s_back_height) / 2);
		}

		//キャンバスレイアウト
		LinearLayout llc0 = new LinearLayout(context);
		llc0.setOrientation(LinearLayout.VERTICAL);
		llc0.setPadding(common.intQ(26), padding_top, 0, 0);
		this.addView(llc0, common.intQ(294), common.ScreenHeight);

		//出来上がり表示
		ImageView preview_iv = new ImageView(context);
		//パディング
		preview_iv.setPadding(common.intQ(0), common.intQ(0), 0, 0);
		// The factor is applied before intQ and the result truncated, so 380 * 0.83 = 315.4
		// becomes 315; the two buttons below scale their height and top gap the same way.
		llc0.addView(preview_iv, common.intQ(268), common.intQ((int)(380 * shukushou)));
		//プレビュー画像
		try {
			//ファイルの存在チェック
			File check_file = context.getFileStreamPath("preview.png");
			// The image is decoded only when the file exists and is non-empty; if the check fails
			// or reading throws IOException, the view is left without an image and the buttons are
			// still added.
			if (check_file.exists() && check_file.length() > 0) {
				//画像を変換
				InputStream input = context.openFileInput("preview.png");
				Bitmap image = BitmapFactory.decodeStream(input);
				input.close();
				//画像を表示
				preview_iv.setImageBitmap(image);
			}
		} catch (IOException e) {
		}

		//購入ボタン
		ImageButton ib0 = new ImageButton(context);
		ib0.setImageResource(R.drawable.btn_preview_buy);
		ib0.setBackgroundColor(Color.TRANSPARENT);
		ib0.setScaleType(ScaleType.FIT_CENTER);
		ib0.setOnClickListener(on_click_listener);
		ib0.setTag(R.string.TAG_KEY_PAGE, page);
		ib0.setTag(R.string.TAG_KEY_KIND, "exec");
		//パディング
		ib0.setPadding(common.intQ(0), common.intQ((int)(12 * shukushou)), 0, 0);
		llc0.addView(ib0, common.intQ(268), common.intQ((int)(51 * shukushou)));

		//キャンセルボタン
		ImageButton ib8 = new ImageButton(context);
		ib8.setImageResource(R.drawable.btn_preview_cancel);
		ib8.setBackgroundColor(Color.TRANSPARENT);
		ib8.setScaleType(ScaleType.FIT_CENTER);
		ib8.setOnClickListener(on_click_listener);
		ib8.setTag(R.string.TAG_KEY_PAGE, page);
		ib8.setTag(R.string.TAG_KEY_KIND, "cancel");
		//パディング
		ib8.setPadding(common.intQ(0), common.intQ((int)(12 * shukushou)), 0, 0);
		llc0.addView(ib8, common.intQ(268), common.intQ((int)(51 * shukushou)));

	}

}
