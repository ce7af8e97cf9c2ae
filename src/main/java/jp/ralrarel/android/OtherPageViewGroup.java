/*
 * Builds a white, scrollable list of the fixed ROWS labels. Each row is a label, a small mark
 * image and a one-pixel divider, and each row sends clicks to the inherited on_click_listener. The
 * list is as wide as the side menu when page is "sidemenu", and as wide as the screen otherwise.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// その他メニュー（サイドメニューも同じ行を使う）
public class OtherPageViewGroup extends PageViewGroup {
	static final String[] ROWS = {
		"新着テンプレート",
		"カテゴリーから探す",
		"スタイルから探す",
		"お知らせ",
		"使い方",
		"このアプリについて",
		"ご意見・ご要望",
		"利用規約",
		"ウェブサイト",
		"マイページ編集"
	};

	public OtherPageViewGroup(Context cn, Common co) {
		super(cn, co);
		page = "other";
		hasHeader = true;
	}

	@Override
	public void start() {
		super.start();
		setBackgroundColor(Color.WHITE);
		// The constructor sets page to "other", so the side-menu width applies only if page is
		// changed to "sidemenu" before start().
		int width = page.equals("sidemenu") ? common.SidemenuWidth : common.ScreenWidth;

		ScrollView sv = new ScrollView(context);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(VERTICAL);
		sv.addView(ll);
		addView(sv, width, common.BodyHeight);

		for (int i = 0; i < ROWS.length; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackgroundColor(Color.WHITE);
			row.setOnClickListener(on_click_listener);
			row.setTag(R.string.TAG_KEY_PAGE, page);
			// The row's index is stored as a decimal string, so a row's position in ROWS is what
			// identifies a tap. Reordering ROWS changes what each row does.
			row.setTag(R.string.TAG_KEY_KIND, "" + i);

			TextView tv = new TextView(context);
			tv.setText(ROWS[i]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, common.intQ(14));
			tv.setTextColor(Color.rgb(126, 93, 76));
			tv.setPadding(common.intQ(12), 0, 0, 0);
			// Leaves intQ(24) of the width for the intQ(14) mark and its margin.
			row.addView(tv, width - common.intQ(24), common.intQ(46));

			ImageView iv = new ImageView(context);
			iv.setImageResource(R.drawable.bth_other_mark);
			row.addView(iv, common.intQ(14), common.intQ(14));
			ll.addView(row);

			View line = new View(context);
			line.setBackgroundColor(Color.rgb(163, 136, 121));
			ll.addView(line, width, 1);
		}
	}
}
