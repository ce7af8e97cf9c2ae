/*
 * Shows a list of image cells for categories or styles read from master_db; each cell is the
 * drawable named cell_<page>_<id> with the item's name drawn over it. The constructor does not set
 * page, so it must be set before start runs. start reads ids and names into parallel arrays and
 * hands the ids to CellAdapter, which builds one ImageView per position. startAnime then scrolls
 * the list from 200 pixels back to 0 on a timer.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

public class ListPageViewGroup extends PageViewGroup {
	CellAdapter ad;
	/**
	 * Parallel to the id array built in start: obj_name[i] is the name for the id at position i.
	 */
	String[] obj_name;
	ListView lv;
	AdapterView.OnItemClickListener on_item_click_listener;
	Timer anime_timer;
	int anime_cnt;
	
	public ListPageViewGroup(Context cn,Common co) {
		super(cn,co);
		hasHeader=true;		
	}
    
    @Override
    public void start(){
    	super.start();

		String[] obj_id;
		// The query must return no more rows than the array length; if it returns fewer, the
		// remaining ids stay null.
		if (page.equals("cat")) {
			obj_id = new String[9];
		} else if (page.equals("style")) {
			obj_id = new String[9];
		} else {
			obj_id = new String[1];
		}


        String sql="";
        if(page.equals("style")){
        	// Adds two fixed rows around m_style: 88888888 sorts first with 0, and 99999999 sorts
        	// last with 99999999; union also drops duplicate rows.
        	sql=" select 88888888 as style_id, '無料' as style_ja,0 as sort_order_ja union select style_id,style_ja ,sort_order_ja from m_style union select 99999999 as style_id, '全て' as style_ja,99999999 as sort_order_ja order by sort_order_ja;";
        }
        else if(page.equals("cat")){
        	sql="select cat_id,cat_ja from m_cat order by sort_order_ja;";
        }
		obj_name = new String[obj_id.length];
		Cursor cursor = common.master_db.rawQuery(sql,null);
		for (int cnt = 0; cursor.moveToNext(); cnt++) {
			obj_id[cnt] = cursor.getString(0);
			obj_name[cnt] = cursor.getString(1);
		}
		cursor.close();
		
		// ListViewの生成
		lv = new ListView(context);
		lv.setDivider(null);
        ad = new CellAdapter(context,android.R.layout.simple_list_item_activated_1,obj_id);
        lv.setAdapter(ad);
        // The listener is read only here, so setOnItemClickListener must be called before start.
        lv.setOnItemClickListener(on_item_click_listener);
		addView(lv, common.ScreenWidth, common.BodyHeight);
	}
    public void setOnItemClickListener(AdapterView.OnItemClickListener o){
        on_item_click_listener=o;
	}
    public void startAnime(){
		// API Level16以降のみスクロールアニメーションを行う
		if(Build.VERSION.SDK_INT >= 16) {
			lv.setScrollY(200);
			anime_cnt=0;
			anime_timer = new Timer();
			AnimeTimerTask anime_timer_task = new AnimeTimerTask();
			// Runs first after 200 ms and then every 1 ms.
			anime_timer.schedule(anime_timer_task, 200, 1);
		}
	}
    
	public class AnimeTimerTask extends TimerTask {
		public void run(){
			// Each run scrolls one pixel less: 200, 199, ... down to 0, which is posted when
			// anime_cnt reaches 200, just before the timer is cancelled.
			final int scroll_y = 200-anime_cnt;
			// TimerTask runs on the timer's thread, so the scroll change is posted to the list's
			// UI thread.
			lv.post(new Runnable() { public void run() { lv.setScrollY(scroll_y); } });
			if(anime_cnt>=200){
				anime_timer.cancel();
				anime_cnt=200;
			}
			anime_cnt++;
		}
	}
	
	class CellAdapter extends ArrayAdapter<String> {
		public CellAdapter(Context cn, int textViewResourceId,
				String[] objects) {
			super(cn, textViewResourceId, objects);
		}

		@Override
		public View getView(int pos, View convView, ViewGroup parent) {
			// 画像を生成して行のビューにする
			ListView l = (ListView)parent;
	        String obj_id = (String)l.getItemAtPosition(pos);

	        // getIdentifier returns 0 when there is no drawable with that name.
	        int resId = getResources().getIdentifier("cell_"+page+"_"+obj_id, "drawable",context.getPackageName());
			
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
			// A new ImageView is built on every call, and convView is not reused.
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageBitmap(bmp);
			iv.setForeground(new WordDrawable(getResources(), obj_name[pos]));
			iv.setTag(R.string.TAG_KEY_PAGE, page);
			iv.setTag(R.string.TAG_KEY_SELECTED, obj_id);

		    // Fits the list width while keeping the bitmap's aspect ratio, using integer division:
		    // a 640x200 bitmap in a 1080-pixel-wide list gives 1080*200/640 = 337.
		    int minimumHeight = l.getWidth() * bmp.getHeight() / bmp.getWidth();
		    iv.setMinimumHeight(minimumHeight);
		    iv.setMinimumWidth(l.getWidth());
			
			return iv;
		}
	}
}
