/*
 * Reuses the list page view group for the style list, keyed "style".
 */
package jp.ralrarel.android;

import android.content.Context;

// スタイル一覧
public class StylePageViewGroup extends ListPageViewGroup {

    public StylePageViewGroup(Context cn,Common co) {
    	super(cn,co);
    	
    	page = "style";
    }
    
}
