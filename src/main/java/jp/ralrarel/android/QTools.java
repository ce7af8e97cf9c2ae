/*
 * Tears down a view tree recursively: it clears the background, detaches adapters from AdapterView
 * and ViewPager, clears an ImageView's image and click listener, and removes each view from its
 * parent. Exceptions from these calls are swallowed, which covers a view whose parent is null or
 * not a ViewGroup.
 */
package jp.ralrarel.android;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class QTools {
	public static final void cleanupView(View view)
	{  
		try {  
			view.setBackgroundDrawable(null);
		} catch (Exception e) {  
		}  
	    if(view instanceof AdapterView)  
	    {  
	        AdapterView<?> lv = (AdapterView<?>)view;  
	        lv.setAdapter(null);
	    }
	    if(view instanceof ViewPager) 
	    {  
	    	try {  
	    		((ViewPager) view).setAdapter(null);  
			} catch (Exception e) {  
			} 
	    }
	    if(view instanceof ImageView)  
	    {  
	        ImageView iv = (ImageView)view;  
	        iv.setOnClickListener(null);  
	        iv.setImageDrawable(null);
			try {  
				((ViewGroup)view.getParent()).removeView(view); 
			} catch (Exception e) {  
			}  
	    }  
	    else if(view instanceof ViewGroup)  
	    {  
	        ViewGroup vg = (ViewGroup)view;  
	  
	        // Always takes child 0: the loop ends only because each recursive call removes that
	        // child from vg.
	        while(vg.getChildCount() > 0)  
	        {  
	        	cleanupView(vg.getChildAt(0));  
	        }  
	        try {  
				((ViewGroup)view.getParent()).removeView(view); 
			} catch (Exception e) {  
			}  
	       
	    } else {  
	        try {  
				((ViewGroup)view.getParent()).removeView(view); 
			} catch (Exception e) {  
			}  
	    }  
	}  


}
