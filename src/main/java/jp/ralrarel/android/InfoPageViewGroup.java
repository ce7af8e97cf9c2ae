/*
 * Shows a list of notices read from t_info, with a "new" icon on each notice that has no matching
 * t_info_read row. start builds the ListView and its adapter, then calls updateList. updateList
 * reloads every row into info_array and fills the adapter's list with each row's index as a
 * string, which rows use to find their data. Tapping a row stores it as read, reloads the list,
 * and sends the row's url, browser and user_agent joined by "!!" to on_click_listener on a tagged
 * View made only for that call.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class InfoPageViewGroup extends PageViewGroup {
	/**
	 * Backing list for the adapter, holding "0", "1", ... as indexes into info_array; updateList
	 * clears and refills it in place.
	 */
	ArrayList<String> obj_id_ar;
	ListAdapter ad;
	/**
	 * One column-name-to-string map per query row, newest push_date first; updateList replaces the
	 * whole array, so an index is only meaningful against the current array.
	 */
	HashMap[] info_array;

	ListView lv;
	
	public InfoPageViewGroup(Context cn,Common co) {
		super(cn,co);
		page="info";
		hasHeader=true;		
	}
    
    @Override
    public void start(){
    	super.start();

    	this.setBackgroundColor(Color.WHITE);

		obj_id_ar = new ArrayList<String>();

		// Stays empty until updateList runs at the end of start.
		info_array = new HashMap [0];
		
		// ListViewの生成
		lv = new ListView(context);
		lv.setDivider(new ColorDrawable(Color.rgb(163,136,121)));
		lv.setDividerHeight(1);
        ad = new ListAdapter(context,android.R.layout.simple_list_item_activated_1,obj_id_ar);
        lv.setAdapter(ad);
        addView(lv, common.ScreenWidth, common.BodyHeight);
        // ListView のアイテムがクリックされた時に呼び出されるコールバックリスナーを登録します
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 行がクリックされた時
				
				// t_info_read格納処理
				String info_id =  (String) info_array[(int)id].get("info_id");
				// The not-exists guard means repeated taps insert at most one read row per
				// info_id, and info_id is bound to both placeholders.
				String sql="insert into t_info_read (info_id,read_date) select ?,datetime('now') where not exists(select * from t_info_read where info_id = ?)";
				
				common.user_db.execSQL(sql, new Object[]{info_id, info_id});
				// Reloading here hides the new icon for the tapped row, and the url, browser and
				// user_agent below are read from the refreshed array.
				updateList();
				String selected = (String) info_array[(int)id].get("url");
				selected += "!!"+ (String) info_array[(int)id].get("browser");
				selected += "!!"+ (String) info_array[(int)id].get("user_agent");

				// URL・ブラウザ・ユーザーエージェントを"!!"区切りで渡す
				View vv = new View(context);
				vv.setTag(R.string.TAG_KEY_PAGE,page);
				vv.setTag(R.string.TAG_KEY_KIND,"item");
				vv.setTag(R.string.TAG_KEY_SELECTED,selected);
				on_click_listener.onClick(vv);
	            common.write_log(34, Integer.valueOf(info_id),  -1);
			}
		});
		updateList();
	}
	public void updateList(){
		// リストの要素を全て削除
		obj_id_ar.clear(); 
		
        
		String sql="";
		// new_mark is 1 when the left join finds no t_info_read row, and 0 otherwise; read through
		// getString it becomes "1" or "0", which set compares.
		sql += "SELECT i.info_id, i.msg, i.push_date, i.url, i.browser, i.popup, i.user_agent, r.info_id is null as new_mark ";
		sql += "FROM t_info as i ";
		sql += "left outer join t_info_read as r on i.info_id = r.info_id ";
		sql += "ORDER BY push_date desc ;";
		Cursor cursor = common.user_db.rawQuery(sql,null);
        info_array = new HashMap [cursor.getCount()];
        
        // Moves onto the first row; the loop runs getCount times and advances once per row, so the
        // last call just steps past the end.
        cursor.moveToNext();
		for(int j=0;j<cursor.getCount();j++){
			info_array[j]=new HashMap();
			
			for(int i=0;i<cursor.getColumnCount();i++){
				// Every column, info_id included, is stored as a string under its column name.
				info_array[j].put(cursor.getColumnName(i), cursor.getString(i));
			}
			obj_id_ar.add(j+"");
			cursor.moveToNext();
		}
		cursor.close();
		
		// Needed because obj_id_ar was changed in place rather than through the adapter.
		ad.notifyDataSetChanged();
	}

	class ListAdapter extends ArrayAdapter<String> {
		public ListAdapter(Context cn, int textViewResourceId,
				ArrayList<String> objects) {
			super(cn, textViewResourceId, objects);
		}

		@Override
		public View getView(int pos, View convView, ViewGroup parent) {
			InfoRowViewGroup row;
			// Rows are built once and then reused through convView; start must run before set,
			// because set writes into the views that start creates.
			if(convView==null){
				row = new InfoRowViewGroup(context);
	    		row.start();
			}
			else{
				row = (InfoRowViewGroup) convView;
			}
			ListView l = (ListView)parent;
	        // The item is the row's index string into info_array.
	        String obj_id_str = (String)l.getItemAtPosition(pos);
	    	row.set(obj_id_str);

			return row;

		}
	}
	
    public class InfoRowViewGroup extends LinearLayout
    {
    	TextView text_msg;
    	TextView text_date;
    	ImageView n_iv;

        public InfoRowViewGroup(Context cn){
            super(cn);
        }
		public void start(){
    		setBackgroundColor(Color.WHITE);
    		setOrientation(LinearLayout.HORIZONTAL);
    		LinearLayout mv = new LinearLayout(context);
    		mv.setOrientation(LinearLayout.VERTICAL);
    		mv.setBackgroundColor(Color.WHITE);
    		mv.setPadding(common.intQ(12), 0, 0, 0);
    		addView(mv,common.intQ(212),common.intQ(46));
    		
    		text_msg = new TextView(context);
    		text_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, common.intQ(12));
    		text_msg.setTextColor(Color.rgb(126,93,76));
    		text_msg.setPadding(0, common.intQ(7), 0, 0);
    		mv.addView(text_msg,common.intQ(200),common.intQ(24));

    		text_date = new TextView(context);
    		text_date.setTextSize(TypedValue.COMPLEX_UNIT_PX,common.intQ(10));
    		text_date.setTextColor(Color.rgb(126,93,76));
    		text_date.setPadding(0, common.intQ(0), 0, 0);
    		mv.addView(text_date,common.intQ(200),common.intQ(12));
    		
    		n_iv = new ImageView(context);
    		
    		// n_iv is the icon that set shows or hides for each row.
    		n_iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_info_new));
    		n_iv.setPadding(common.intQ(65), common.intQ(15), 0, 0);
    		addView(n_iv,common.intQ(81),common.intQ(31));
    		
    		ImageView iv = new ImageView(context);
    		iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bth_other_mark));
    		iv.setPadding(common.intQ(5), common.intQ(16), 0, 0);
    		addView(iv,common.intQ(19),common.intQ(29));
    	}
		
    	public void set(String obj_id_str){
    		text_msg.setText((String)info_array[Integer.valueOf(obj_id_str)].get("msg"));
    		String tx =(String)info_array[Integer.valueOf(obj_id_str)].get("push_date");
    		// Keeps the first 10 characters and turns dashes into dots, so a value shaped
    		// YYYY-MM-DD hh:mm:ss shows as YYYY.MM.DD; the value must have at least 10 characters.
    		text_date.setText(tx.substring(0,10).replace("-", "."));
    		
    		if(((String)info_array[Integer.valueOf(obj_id_str)].get("new_mark")).equals("1")){
    			n_iv.setVisibility(View.VISIBLE);
    		}
    		else{
    			// INVISIBLE rather than GONE keeps the icon's space, so the trailing mark stays in
    			// the same place on read and unread rows.
    			n_iv.setVisibility(View.INVISIBLE);
    		}
    	}
    }
}
