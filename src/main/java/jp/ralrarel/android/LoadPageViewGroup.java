/*
 * A TempPageViewGroup set up as the "load" page, with header and banner enabled.
 */
package jp.ralrarel.android;

import android.content.Context;

public class LoadPageViewGroup extends TempPageViewGroup {
	public LoadPageViewGroup(Context cn,Common co) {
		super(cn,co);
		page="load";
		hasHeader=true;
		hasBanner=true;
	}
}
