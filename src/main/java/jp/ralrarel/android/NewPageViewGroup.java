/*
 * Configures a TempPageViewGroup for the "new" page, with header and banner enabled.
 */
package jp.ralrarel.android;

import android.content.Context;

public class NewPageViewGroup extends TempPageViewGroup {

	public NewPageViewGroup(Context context, Common globals) {
		super(context, globals);
		this.page = "new";
		hasHeader = true;
		hasBanner = true;
	}
}
