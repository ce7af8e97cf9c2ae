/*
 * Reuses the temp page list with both the shared header tabs and the banner request turned off.
 */
package jp.ralrarel.android;

import android.content.Context;

public class TopTempList extends TempPageViewGroup {

	//------------------------------------------------------------
	// コンストラクタ
	//------------------------------------------------------------
	public TopTempList(Context cn, Common co) {
		super(cn, co);
		page = "temp";
		hasHeader = false; // 上部の統一タブを表示しないようにする
		hasBanner = false; // バナー広告を表示しないようにする
	}
}
