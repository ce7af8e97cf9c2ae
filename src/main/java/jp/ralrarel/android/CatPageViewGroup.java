/*
 * A category list page: ListPageViewGroup with its page key set to "cat".
 */
package jp.ralrarel.android;

import android.content.Context;

public class CatPageViewGroup extends ListPageViewGroup{

	public CatPageViewGroup(Context cn,Common co){
		super(cn,co);
		page = "cat";
	}




	
}
