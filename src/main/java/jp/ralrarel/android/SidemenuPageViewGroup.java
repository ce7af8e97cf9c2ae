/*
 * Reuses OtherPageViewGroup as the side menu page, with a header.
 */
package jp.ralrarel.android;

import android.content.Context;

// サイドメニュー
public class SidemenuPageViewGroup extends OtherPageViewGroup {

    public SidemenuPageViewGroup(Context cn,Common co) {
    	super(cn,co);
    	
    	// Set after super, so these override any values the parent constructor assigned.
    	page = "sidemenu";
    	hasHeader = true;
    }
    
}
