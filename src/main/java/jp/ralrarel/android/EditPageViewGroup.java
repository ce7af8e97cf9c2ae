/*
 * Runs the template editing screen: a user photo that can be panned, pinch-scaled and rotated sits
 * under a template bitmap, and the template's text fields are drawn on top. The template's state
 * lives in temp_map, which is loaded either from the master template table or from a saved row and
 * its private files. Drawing, saving and uploading all read that map together with the PHOTO_
 * transform fields and the effect values held by the EffectPageViewGroup. start must run first,
 * and onChangeTemp or onChangeTempSave must fill temp_map before the label layer draws. Output
 * paths render the same three layers at a chosen width through captureTemp, then save, share or
 * upload the result, and report back to the host through on_click_listener with views tagged by
 * page and kind.
 */
package jp.ralrarel.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all editing state in mutable fields that the inner view classes read and write directly,
 * so the photo layer, label layer, dialogs and output methods always see the same transform, map
 * and photo.
 */
public class EditPageViewGroup extends PageViewGroup {

	/**
	 * Frame that stacks the photo, template and label layers; its width drives every Rate
	 * conversion, so those helpers return 0 before it has been laid out.
	 */
	EditViewGroup edit_view_group;
	/**
	 * Effect page whose effect_value slots 1 to 5, blur size and blur center are read by onSave
	 * and written by onChangeTempSave; it is reset whenever a new template or photo is chosen.
	 */
	public EffectPageViewGroup epvg;
	CacheImageFromWeb cache_image_from_web;
	/**
	 * One template row as strings keyed by column name, plus the generic title_text, price_text,
	 * desc_text and qtxt1_text to qtxt3_text keys that drawing and saving use; LabelView parses
	 * values from it on every draw, so it must be filled first.
	 */
	HashMap<String,String> temp_map;
	
	/**
	 * Either "normal" or "photo"; PhotoView moves the picture only in "photo", and in "normal" a
	 * touch on a transparent template pixel switches to "photo".
	 */
	String inMode = "normal";
	/**
	 * Set by any photo gesture, text change, new photo or effect; cleared by loading and by
	 * onSave. onPouch refuses to upload while it is true.
	 */
	public boolean isEdited = false;
	/**
	 * True once user_image_org holds the pre-effect copy of the current photo; it decides whether
	 * onSave writes or deletes the _photo_org file.
	 */
	public boolean hasOrgPhoto = false;
	
	// 写真関連
	public Bitmap user_image = null;
	/**
	 * Copy of the photo taken before the first effect was applied; effects keep replacing
	 * user_image, while this copy stays until a new photo or template arrives.
	 */
	public Bitmap user_image_org = null;
	
	/**
	 * Photo rotation in radians (put_pic converts it with toDegrees), accumulated from two-finger
	 * twists.
	 */
	double PHOTO_main_image_kakudo = 0;
	/**
	 * Photo center in edit-view pixels at rate 1.0; put_pic multiplies it by rate when rendering
	 * larger output.
	 */
	Point PHOTO_main_image_center = new Point(0,0);
	/**
	 * Last one-finger position; each move is applied as the offset from here.
	 */
	Point PHOTO_before_single_location;
	/**
	 * Last two-finger positions, allocated in PhotoView.restart and then overwritten field by
	 * field on each pinch event.
	 */
	Point[] PHOTO_before_double_location = new Point[2];
	/**
	 * Factor from photo pixels to edit-view pixels; reset fits the photo inside the edit area, and
	 * pinches multiply it but never let it fall under 0.01.
	 */
	double PHOTO_main_image_scale = 0;
	/**
	 * While true, the next two-finger event only records a baseline instead of moving the photo,
	 * so a gesture does not jump from stale positions.
	 */
	boolean PHOTO_first_double_touch_flag = true;
	/**
	 * Same role as the two-finger flag for one-finger drags; a pinch sets it back to true so a
	 * following drag starts from a fresh baseline.
	 */
	boolean PHOTO_first_single_touch_flag = true;
	
	/**
	 * Brown filler shown under landscape templates; see start and setYokoMode.
	 */
	View footer_for_yoko;
	/**
	 * Landscape flag taken from the is_yoko column; it flips the √2 aspect ratio in onMeasure and
	 * captureTemp.
	 */
	boolean isYoko = false;
	/**
	 * Template overlay; its drawable must be a BitmapDrawable because onTouchEvent and captureTemp
	 * cast it to read pixels.
	 */
	ImageView image_view_temp;
	
	/**
	 * page is the value this screen puts in the page tag of its host callbacks; the brown
	 * background is the same one setYokoMode restores for portrait templates.
	 */
	public EditPageViewGroup(Context cn, Common co) {
		super(cn,co);
		page = "edit";
		hasHeader = true;
		this.setBackgroundColor(Color.rgb(126,93,76));
	}

	/**
	 * Builds the layout once: optional white spacers around the edit frame, the edit frame itself,
	 * and the hidden landscape footer, in that order.
	 */
	public void start(EffectPageViewGroup effect_page) {

		super.start();
		epvg = effect_page;
		boolean has_space = false;
		// Spacers are added only when the free height, less two top margins, is more than √2 times
		// the width. Example: width 720, body 1200, margin 50 gives 1100/720 ≈ 1.53, so spacers
		// are added.
		if ((1.0 * (common.BodyHeightWithoutNavi - common.TopMarginHeight*2)/common.ScreenWidth) > 1.4142) {
			has_space = true;
		}
		if (has_space) {
			View space_v1 = new View(context); // スペース用
			space_v1.setBackgroundColor(Color.WHITE);
			space_v1.setPadding(0, 0, 0, 0);
			// Spacer width is the full screen width and its height is one top margin.
			addView(space_v1, common.ScreenWidth, common.TopMarginHeight);
		}
		edit_view_group = new EditViewGroup(context);
		edit_view_group.start();
		LinearLayout.LayoutParams l;
		if (has_space) {
			l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// With spacers, the frame is exactly a √2 portrait page of the screen width, e.g. 720
			// wide gives 1018 high.
			l.height = (int)(common.ScreenWidth*1.4142);
		} else {
			l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// Without spacers, the frame takes the whole body height and onMeasure of the children
			// picks the page shape.
			l.height = common.BodyHeightWithoutNavi;
		}
		l.gravity = Gravity.CENTER_HORIZONTAL;
		edit_view_group.setLayoutParams(l);
		addView(edit_view_group);
		if (has_space) {
			View space_v2 = new View(context); // スペース用
			space_v2.setBackgroundColor(Color.WHITE);
			space_v2.setPadding(0, 0, 0, 0);
			addView(space_v2, common.ScreenWidth, common.TopMarginHeight);
		}
		// 横モード用の余白
		int footer_top_margin = (int)(common.ScreenWidth*1.41421356/4);
		// Footer height is what remains below a √2 page; width 720 and body 1200 give 1200 −
		// 1018.2 = 181 px, with a top margin of 1018.2/4 ≈ 254 px.
		int footer_height = (int)(common.BodyHeightWithoutNavi - (common.ScreenWidth*1.41421356));
		footer_for_yoko = new View(context); // スペース用
		footer_for_yoko.setBackgroundColor(Color.rgb(126,93,76));
		footer_for_yoko.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(common.ScreenWidth, footer_height);
		layoutParams1.topMargin = footer_top_margin;
		// INVISIBLE rather than GONE keeps the footer's space in the layout while portrait
		// templates are shown.
		footer_for_yoko.setVisibility(View.INVISIBLE);
		addView(footer_for_yoko, layoutParams1);
	}
	
	public void onButton(String button) {
		// Entering photo mode swaps the header button sets, halves the template's opacity so the
		// photo under it shows, and offers the photo tutorial once.
		if (button.equals("photo")) {
			header_view.hbvi.setVisibility(View.VISIBLE);
			header_view.hbv.setVisibility(View.INVISIBLE);
			// ImageView.setAlpha takes 0–255 here, so 128 is about half transparent.
			image_view_temp.setAlpha(128);
			inMode = "photo";
			tutorial_start("2");
		} else if (button.equals("text")) {
			selectText();
		} else if (button.equals("ok")) {
			header_view.hbvi.setVisibility(View.INVISIBLE);
			header_view.hbv.setVisibility(View.VISIBLE);
			image_view_temp.setAlpha(255);
			inMode = "normal";
		}
	}
	
	/**
	 * Shows the action list; the item order must match the switch below, because the click index
	 * selects the handler.
	 */
	private void onOptionButton() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String[] items;
		// The extra tenth item (delete) exists only when a saved entry is open, that is when
		// selectedSaved is not -1.
		if (common.selectedSaved != -1) {
			items = new String[10];
		} else {
			items = new String[9];
		}
		items[0] = context.getString(R.string.ACTION_SAVE);
		items[1] = context.getString(R.string.ACTION_PRINT);
		items[2] = context.getString(R.string.ACTION_POUCH);
		items[3] = context.getString(R.string.ACTION_MAIL);
		items[4] = context.getString(R.string.ACTION_FACEBOOK);
		items[5] = context.getString(R.string.ACTION_TWITTER);
		items[6] = context.getString(R.string.ACTION_LINE);
		items[7] = context.getString(R.string.ACTION_SAVE_AS_PHOTO);
		items[8] = context.getString(R.string.ACTION_PUBLISH);
		if (common.selectedSaved != -1) {
			items[9] = context.getString(R.string.ACTION_DELETE);
		}
		// Indices 0 to 8 are fixed, so adding an item in the middle needs both the array and these
		// cases changed together.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case 0:
						onSave();
						break;
					case 1:
						onPrint();
						break;
					case 2:
						onPouch();
						break;
					case 3:
						onSentMail();
						break;
					case 4:
						onSendBySNS("facebook");
						break;
					case 5:
						onSendBySNS("twitter");
						break;
					case 6:
						onSendBySNS("line");
						break;
					case 7:
						onSaveAsImage();
						break;
					case 8:
						onPublish();
						break;
					// Reachable only when the delete item was added above.
					case 9:
						onDelete();
						break;
					default:
						break;
				}
			}
		});
		builder.setNegativeButton(context.getString(R.string.ACTION_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}
	
	/**
	 * Takes a newly chosen photo: reset fits it using the new size, so the assignment must come
	 * before reset.
	 */
	public void onChangeImage(Bitmap b) {
		user_image = b;
		reset();
		epvg.reset();
		edit_view_group.label_view.invalidate();
		edit_view_group.photo_view.invalidate();
		isEdited = true;
		// The next effect must copy this new photo as its original, not the one from before.
		hasOrgPhoto = false;
		tutorial_start("3");
	}

	/**
	 * Receives the effect result; on the first effect for the current photo, a mutable copy of the
	 * unprocessed photo is kept first.
	 */
	public void onBackFromEffect(Bitmap b) {
		if (!hasOrgPhoto) {
			// Any earlier original is recycled before replacement so its pixel memory is released.
			if (user_image_org != null) user_image_org.recycle();
			user_image_org = user_image.copy(Bitmap.Config.ARGB_8888,true);
			hasOrgPhoto = true;
		}
		// Keeps the on-screen size when the effect returns another resolution: an old width of
		// 2000 and a new one of 1000 give 2.0, so scale 0.3 becomes 0.6.
		float change_scale = (float)user_image.getWidth()/b.getWidth();
		user_image = b;
		edit_view_group.label_view.invalidate();
		edit_view_group.photo_view.invalidate();
		PHOTO_main_image_scale = PHOTO_main_image_scale*change_scale;
		isEdited = true;
	}	
	
	/**
	 * Loads a fresh master template: clears the saved selection and edit flags, starts fetching
	 * the template image, then copies the template row into temp_map.
	 */
	public void onChangeTemp(String temp_id) {
		
		// -1 makes the next onSave insert a new t_saved row rather than update one.
		common.selectedSaved = -1;
		isEdited = false;
		hasOrgPhoto = false;
		epvg.reset();
		Bitmap bmp_ic = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
		// The loading drawable is shown before getBitmapTemp is asked for the template; the tag
		// records which template id this view belongs to.
		image_view_temp.setImageBitmap(bmp_ic);
		image_view_temp.setTag(R.string.TAG_KEY_SELECTED,temp_id);

		cache_image_from_web = new CacheImageFromWeb(context,common);
		cache_image_from_web.getBitmapTemp(temp_id, image_view_temp,context);

		temp_map = new HashMap<String,String>();
		// Every column of the first result row is copied as a string keyed by column name.
		String sql = "select * from t_temp where temp_id="+temp_id+";";
		Cursor cursor = common.master_db.rawQuery(sql, null);
		cursor.moveToNext();
		for (int i=0;i<cursor.getColumnCount();i++) {
			temp_map.put(cursor.getColumnName(i), cursor.getString(i));
		}
		cursor.close();
		// Must follow the map load because setYokoModeFlag reads is_yoko from it.
		this.setYokoModeFlag();
		this.setYokoMode();
		// Copies the language-specific texts into the generic keys; with common.lang "ja",
		// title_text receives title_text_ja.
		temp_map.put("title_text",temp_map.get("title_text_"+common.lang));
		temp_map.put("price_text",temp_map.get("price_text_"+common.lang));
		temp_map.put("desc_text",temp_map.get("desc_text_"+common.lang));
		temp_map.put("qtxt1_text",temp_map.get("qtxt1_text_"+common.lang));
		temp_map.put("qtxt2_text",temp_map.get("qtxt2_text_"+common.lang));
		temp_map.put("qtxt3_text",temp_map.get("qtxt3_text_"+common.lang));
		
		// Replaces the photo with the bundled dummy bitmap.
		edit_view_group.photo_view.restart();
		edit_view_group.label_view.invalidate();
		edit_view_group.photo_view.invalidate();
		
		tutorial_start("1");
		
		// The third log argument is 0 when the template was opened from the "temp" source and 1
		// otherwise.
		if (common.from.equals("temp")) {
			common.write_log(3,Integer.valueOf(temp_id),0); // テンプレートの利用ログ（テンプレートから）
		} else {
			common.write_log(3,Integer.valueOf(temp_id),1); // テンプレートの利用ログ
		}
	}

	/**
	 * Restores a saved entry from its files and its t_saved row: template image, processed photo,
	 * optional original photo, texts, photo transform and effect settings.
	 */
	public void onChangeTempSave(String saved_id) {
		
		//事前情報の獲得
		String save_path = String.format("save_%s_temp.png", saved_id);
		InputStream input;
		Bitmap image;
		try {
		    input = context.openFileInput(save_path);
		    image = BitmapFactory.decodeStream(input);
		    input.close();
		} catch (IOException e) {
			input = null;
			image = null;
		}
		// If reading the template image threw, image is null and the view is shown empty.
		image_view_temp.setImageBitmap(image);
		
		save_path = String.format("save_%s_photo.jpeg", saved_id);
		input = null;
		try {
		    input = context.openFileInput(save_path);
		} catch (FileNotFoundException e) {
			input = null;
		}
		// The old photo is recycled before the decoded one takes its place.
		if (user_image != null) user_image.recycle();
		user_image = BitmapFactory.decodeStream(input);
		if (input != null) try { input.close(); } catch (IOException e) { }
		try {
			// Exif is read from the saved photo file so that later saves and uploads can copy its
			// GPS tags through saveExifToJpg.
			common.userPhotoExifInterface = new ExifInterface(context.getFilesDir().getPath() + "/" + save_path);
		} catch (IOException e) {
			common.userPhotoExifInterface = null;
		}

		save_path = String.format("save_%s_photo_org.jpeg", saved_id);
        // The original photo exists only if the entry was saved after an effect; its presence sets
        // hasOrgPhoto.
        File file = new File(context.getFilesDir().getPath() + "/" + save_path);
        
		if (file.exists()) {
			input = null;
			try {
			    input = context.openFileInput(save_path);
			} catch (FileNotFoundException e) {
				input = null;
			}
			if (user_image_org != null) user_image_org.recycle();
			user_image_org = BitmapFactory.decodeStream(input);
			if (input != null) try { input.close(); } catch (IOException e) { }
			hasOrgPhoto = true;
		} else {
			hasOrgPhoto = false;
		}
		
		// The saved row holds the template layout columns plus the user's edits, so it can fill
		// temp_map by itself.
		temp_map = new HashMap<String,String>();
		String sql = "select * from t_saved where saved_id="+saved_id+";";
		Cursor cursor = common.user_db.rawQuery(sql, null);
		cursor.moveToNext();
		for (int i=0;i<cursor.getColumnCount();i++) {
			temp_map.put(cursor.getColumnName(i), cursor.getString(i));
		}
		cursor.close();
		this.setYokoModeFlag();
		this.setYokoMode();
		
		// The selections are restored into common so onSave, logging and output use this entry's
		// template.
		common.selectedCat = Integer.valueOf(temp_map.get("selected_cat_id"));
		common.selectedStyle = Integer.valueOf(temp_map.get("selected_style_id"));
		common.selectedTemp = Integer.valueOf(temp_map.get("temp_id"));
		
		// Saved user texts go to the generic keys that LabelView and the input dialog use.
		temp_map.put("title_text",temp_map.get("saved_title_text"));
		temp_map.put("price_text",temp_map.get("saved_price_text"));
		temp_map.put("desc_text",temp_map.get("saved_desc_text"));
		temp_map.put("qtxt1_text",temp_map.get("saved_qtxt1_text"));
		temp_map.put("qtxt2_text",temp_map.get("saved_qtxt2_text"));
		temp_map.put("qtxt3_text",temp_map.get("saved_qtxt3_text"));
		
		// Restores exactly the transform values that onSave stored.
		PHOTO_main_image_center.x = Integer.valueOf(temp_map.get("image_x"));
		PHOTO_main_image_center.y = Integer.valueOf(temp_map.get("image_y"));
		PHOTO_main_image_kakudo = Double.valueOf(temp_map.get("image_rad"));
		PHOTO_main_image_scale = Double.valueOf(temp_map.get("image_scale"));
		
		// Slots map as 1 blur, 2 contrast, 3 shikiso, 4 meido, 5 saido, the same pairing onSave
		// writes.
		epvg.effect_value[1] = Double.valueOf(temp_map.get("effect_bokashi"));
		epvg.effect_value[2] = Double.valueOf(temp_map.get("effect_contrast"));
		epvg.effect_value[3] = Double.valueOf(temp_map.get("effect_shikiso"));
		epvg.effect_value[4] = Double.valueOf(temp_map.get("effect_meido"));
		epvg.effect_value[5] = Double.valueOf(temp_map.get("effect_saido"));
		epvg.effect_value_bokashi_size = Double.valueOf(temp_map.get("effect_bokashi_size"));
		epvg.bokashi_center_x = Double.valueOf(temp_map.get("effect_bokashi_x"));
		epvg.bokashi_center_y = Double.valueOf(temp_map.get("effect_bokashi_y"));
		
		edit_view_group.label_view.invalidate();
		edit_view_group.photo_view.invalidate();
		
		common.write_log(4,common.selectedTemp,Integer.valueOf(saved_id));
		// Cleared last so the freshly loaded entry counts as unmodified.
		isEdited = false;
		
	}
	
	/**
	 * Only the exact string "1" selects landscape; any other value is portrait.
	 */
	public void setYokoModeFlag() {
		if (temp_map.get("is_yoko").equals("1")) {
			isYoko = true;
		} else {
			isYoko = false;
		}
	}
	
	/**
	 * Resizes the stack for the current orientation. Landscape with EditHeight 1000: offset 250,
	 * template 500 high, frame 750 high with 250 top padding, white backgrounds and the footer
	 * shown.
	 */
	public void setYokoMode() {
		if (isYoko) {
			int OffsetY = (int)(common.EditHeight*0.25);
			image_view_temp.setPadding(0, 0, 0, 0);
			image_view_temp.getLayoutParams().height = (int)(common.EditHeight*0.5);
			edit_view_group.setPadding(0, OffsetY, 0, 0);
			edit_view_group.getLayoutParams().height = (int)(common.EditHeight*0.5+OffsetY);
			edit_view_group.setBackgroundColor(Color.WHITE);
			this.setBackgroundColor(Color.WHITE);
			footer_for_yoko.setVisibility(View.VISIBLE);
		} else {
			// Portrait gives the template and frame the full EditHeight with no padding and
			// restores the brown page background.
			image_view_temp.setPadding(0, 0, 0, 0);
			image_view_temp.getLayoutParams().height = common.EditHeight;
			edit_view_group.setPadding(0, 0, 0, 0);
			edit_view_group.getLayoutParams().height = common.EditHeight;
			edit_view_group.setBackgroundColor(Color.TRANSPARENT);
			this.setBackgroundColor(Color.rgb(126,93,76));
			footer_for_yoko.setVisibility(View.INVISIBLE);
		}
	}
	

	/**
	 * Puts the photo at the edit area's center, unrotated, scaled to fit inside. Example: a
	 * 4000×3000 photo in 640×905 is wider (1.33 > 0.71), so scale = 640/4000 = 0.16.
	 */
	public void reset() {
		PHOTO_main_image_kakudo = 0;
		PHOTO_main_image_center = new Point(common.EditWidth/2,common.EditHeight/2);
		// Compares aspect ratios to choose the limiting side.
		if ((user_image.getWidth()*1.0/user_image.getHeight())>(common.EditWidth*1.0/common.EditHeight)) {
			PHOTO_main_image_scale = (common.EditWidth*1.0)/user_image.getWidth();
		} else {
			PHOTO_main_image_scale = (common.EditHeight*1.0)/user_image.getHeight();
		}
		// Forces the next gesture to record a new baseline.
		PHOTO_first_double_touch_flag = true;
		PHOTO_first_single_touch_flag = true;
	}
	
	// 座標評価用
	public double Rate(double r) {
		// Converts template design units, which assume a 320-unit-wide page, to pixels of the
		// current frame; a frame 640 px wide gives a factor of 2, so 50 becomes 100.
		return (edit_view_group.getWidth()/320.0)*r;
	}
	public double Rate(float r) {
		return (edit_view_group.getWidth()/320.0)*r;
	}
	public double Rate(int r) {
		return (edit_view_group.getWidth()/320.0)*r;
	}
	/**
	 * Float form of Rate for Paint and TextView sizes.
	 */
	public float FloatRate(double r) {
		return (float) Rate(r);
	}
	public float FloatRate(float r) {
		return (float) Rate(r);
	}
	public float FloatRate(int r) {
		return (float) Rate(r);
	}
	/**
	 * Truncates toward zero, so 2.9 becomes 2.
	 */
	public int IntRate(double r) {
		return (int) Rate(r);
	}
	public int IntRate(float r) {
		return (int) Rate(r);
	}
	public int IntRate(int r) {
		return (int) Rate(r);
	}
	
	/**
	 * Frame holding the three layers; child order sets drawing order, photo first at the bottom.
	 */
	public class EditViewGroup extends FrameLayout {

		public PhotoView photo_view;
		LabelView label_view;

		public EditViewGroup(Context cn) {
			super(cn);
		}

		/**
		 * The photo goes under the template, and the labels go above both, so transparent template
		 * pixels show the photo.
		 */
		public void start() {
			
			photo_view = new PhotoView(context);
			photo_view.start();
			addView(photo_view);
			
			image_view_temp = new ImageView(context);
			image_view_temp.setScaleType(ImageView.ScaleType.FIT_XY);
			// The template is stretched (FIT_XY) to the full edit size; setYokoMode later changes
			// its height.
			addView(image_view_temp,common.EditWidth,common.EditHeight);

			label_view = new LabelView(context);
			label_view.start();
			addView(label_view);
		}
		
		/**
		 * Enabling and then destroying the drawing cache forces getDrawingCache to rebuild from
		 * the current state.
		 */
		public Bitmap capture() {
			this.setDrawingCacheEnabled(true);
			this.destroyDrawingCache();
			return(getDrawingCache());
		}	            
	}
	
	// 0.写真エリア
	public class PhotoView extends View {

		/**
		 * Last touch coordinates of the first and second pointers, updated in photo mode.
		 */
		public int x,y;
		public int x2,y2;
		
		public PhotoView(Context context) {
			super(context);
		}

		public void start() {
			restart();
		}

		/**
		 * Loads the bundled dummy photo after recycling the current one, and allocates the pinch
		 * baseline points that onTouchEvent overwrites.
		 */
		public void restart() {
			Resources res = this.getContext().getResources();
			if (user_image!=null) user_image.recycle();
			user_image = BitmapFactory.decodeResource(res, R.drawable.dummy);
			PHOTO_before_double_location[0] = new Point();
			PHOTO_before_double_location[1] = new Point();
		}
		
		/**
		 * Fits a √2 page inside the given space. Width 1000 by height 1200: 1414 > 1200, so
		 * portrait is 848×1200. Width 1000 by height 1500 in landscape gives 1000×707.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
			int width          = MeasureSpec.getSize(widthMeasureSpec);
			int height         = MeasureSpec.getSize(heightMeasureSpec);

			if(width*1.41421356 > height) {
				if (isYoko) {
					setMeasuredDimension((int)((float)height*1.41421356), height);
				} else {
					setMeasuredDimension((int)((float)height/1.41421356), height);
				}
			} else {
				if (isYoko) {
					setMeasuredDimension(width, (int)((float)width/1.41421356));
				} else {
					setMeasuredDimension(width, (int)((float)width*1.41421356));
				}
			}
		}

	    /**
	     * Draws at rate 1.0, meaning view pixels.
	     */
	    @Override
	    public void onDraw(Canvas canvas) {
	    	put_pic(canvas,1.0);
	    }

	    /**
	     * Draws user_image on a white background with the current transform; rate multiplies both
	     * position and scale, so captureTemp can render at output size.
	     */
	    public void put_pic(Canvas canvas,double rate) {
	    	
	        Paint paint1 = new Paint();
	        Matrix matrix1 = new Matrix();
	        
	        // 写真
	        double image_width = (double)user_image.getWidth()*PHOTO_main_image_scale*rate;
	        double image_height = (double)user_image.getHeight()*PHOTO_main_image_scale*rate;
        	canvas.drawColor(Color.WHITE);
	        // Scales the photo first.
	        matrix1.postScale((float)(PHOTO_main_image_scale*rate),(float)(PHOTO_main_image_scale*rate));
	        // Top-left corner that puts the scaled photo's center at center×rate.
	        double temp_image_x = PHOTO_main_image_center.x*rate-(image_width/2);
	        double temp_image_y = PHOTO_main_image_center.y*rate-(image_height/2);
	        matrix1.postTranslate((int)temp_image_x,(int)temp_image_y);
	        // The rotation turns around the canvas origin, which moves the photo; the final
	        // translate below moves it back.
	        matrix1.postRotate((float)Math.toDegrees(PHOTO_main_image_kakudo));
	        // angle/radius describe the half-diagonal after rotation, and angle2/radius2 describe
	        // the rotated top-left corner.
	        double angle = Math.atan2(image_height,image_width)+PHOTO_main_image_kakudo;
	        double radius = Math.sqrt(Math.pow(image_width/2,2)+Math.pow(image_height/2,2));
	        double angle2 = Math.atan2(temp_image_y,temp_image_x)+PHOTO_main_image_kakudo;
	        double radius2 = Math.sqrt(Math.pow(temp_image_x,2)+Math.pow(temp_image_y,2));
	        // Shifts the rotated photo so its center returns to center×rate, making the rotation
	        // turn about the photo's own center. At angle 0 the terms give w/2 and tx, so the
	        // shift is 0.
	        matrix1.postTranslate(
		        (int)(
		        	image_width/2-Math.cos(angle)*(radius)+
		        	temp_image_x-
		        	Math.cos(angle2)*(radius2)
		        ),
		        (int)(
		        	image_height/2-Math.sin(angle)*(radius)+
		        	temp_image_y-
		        	Math.sin(angle2)*(radius2)
		        )
	        );
	        canvas.drawBitmap(user_image, matrix1, paint1);
	    }
	    
		/**
		 * Handles touches on the photo layer; outside photo mode a touch is only a hit test on the
		 * template, and inside photo mode one finger drags and two fingers pinch, rotate and move.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean ret = false;
			Point[] location = new Point[2];

			if (!inMode.equals("photo")) {
				// テンプレートの透明部分がタッチされたら写真編集モードに入る
				Bitmap q_temp = ((BitmapDrawable)image_view_temp.getDrawable()).getBitmap();
				double ratio = (1.0*q_temp.getWidth()/common.EditWidth);
				int q_color = q_temp.getPixel((int)(1.0*event.getX()*ratio),(int)(1.0*event.getY()*ratio));

				// Alpha under 128 means a mostly transparent part of the template, so photo mode
				// starts and the event is consumed.
				if((q_color>>>24)<128) {
					ret = true;
					onButton("photo");
				}
			} else {
				// Any touch in photo mode marks the work as edited.
				isEdited = true;
				int action = event.getAction();
				switch(action & MotionEvent.ACTION_MASK) {
					// A new finger forces both gestures to start again from a baseline.
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						PHOTO_first_double_touch_flag = true;
						PHOTO_first_single_touch_flag = true;
						break;
					// Lifting a finger changes nothing; the next down event resets the baselines.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						return true;
				}
				// Only the first two pointers are read; any count other than two takes the
				// one-finger path with the first pointer.
				int finger = event.getPointerCount();
		
				location[0] = new Point();
				location[0].x = (int)event.getX();
				location[0].y = (int)event.getY();
				x = location[0].x;
				y = location[0].y;

				if (finger>1) {
					location[1] = new Point();
					location[1].x = (int)event.getX(1);
					location[1].y = (int)event.getY(1);
					x2 = location[1].x;
					y2 = location[1].y;
				}
				
				if (finger==2) {
		        	// The first two-finger event only records the baseline.
		        	if (PHOTO_first_double_touch_flag) {
		        		PHOTO_before_double_location[0].x = location[0].x;
		        		PHOTO_before_double_location[0].y = location[0].y;
		        		PHOTO_before_double_location[1].x = location[1].x;
		        		PHOTO_before_double_location[1].y = location[1].y;
		        		PHOTO_first_double_touch_flag = false;
		        		return true;
		        	} else {
		        		
		        		// If pairing the current points crosswise with the baseline gives a
		        		// shorter total distance, the indices are swapped so each finger compares
		        		// with its own previous point and the angle does not flip by 180°.
		        		if ((pointToLength(location[0],PHOTO_before_double_location[0])+
		        		pointToLength(location[1],PHOTO_before_double_location[1]))>(
		        		pointToLength(location[0],PHOTO_before_double_location[1])+
		        		pointToLength(location[1],PHOTO_before_double_location[0]))) {
		        			Point tmp_p = location[0];
		        			location[0] = location[1];
		        			location[1] = tmp_p;
		        		}
	        			// Lengths are truncated to whole pixels by pointToLength.
	        			float now_length = pointToLength(location[1],location[0]);
	        			float before_length = pointToLength(PHOTO_before_double_location[1],PHOTO_before_double_location[0]);
	        			// A zero baseline length skips scaling, avoiding a division by zero; 100
	        			// px growing to 150 px turns scale 0.5 into 0.75.
	        			if (before_length!=0) {
		        			PHOTO_main_image_scale = 
		        			PHOTO_main_image_scale *
		        			now_length/before_length;
		        			if (PHOTO_main_image_scale<0.01) {
		        				PHOTO_main_image_scale = 0.01;
		        			}
	        			}
	        			// Adds the change in the angle of the line between the fingers, in
	        			// radians; a line turning from horizontal to vertical adds π/2.
	        			PHOTO_main_image_kakudo += (
	        			Math.atan2(
	        			location[1].y -
	        			location[0].y , 
	        			location[1].x -
	        			location[0].x 
	        			) - 
	        			Math.atan2(
	        			PHOTO_before_double_location[1].y -
	        			PHOTO_before_double_location[0].y , 
	        			PHOTO_before_double_location[1].x -
	        			PHOTO_before_double_location[0].x 
	        			)
	        			);
	
	        			// Moves the center by the midpoint's movement: a midpoint going from
	        			// (100,100) to (110,120) adds (10,20).
	        			PHOTO_main_image_center.x = (int) (
	        			PHOTO_main_image_center.x + 
	        			((location[0].x+location[1].x)-
	        			(PHOTO_before_double_location[0].x+PHOTO_before_double_location[1].x)) / 2.0
	        			);
	        			PHOTO_main_image_center.y = (int) (
	        			PHOTO_main_image_center.y + 
	        			((location[0].y+location[1].y)-
	        			(PHOTO_before_double_location[0].y+PHOTO_before_double_location[1].y)) / 2.0
	        			);
	        			
		        		// The current points become the baseline for the next event.
		        		PHOTO_before_double_location[0].x = location[0].x;
		        		PHOTO_before_double_location[0].y = location[0].y;
		        		PHOTO_before_double_location[1].x = location[1].x;
		        		PHOTO_before_double_location[1].y = location[1].y;
		        		
		        		// A later one-finger drag must start fresh rather than use a position from
		        		// before the pinch.
		        		PHOTO_first_single_touch_flag = true;
		        		ret = true;
		        	}
				
				} else {
		        	// The first one-finger event only records the baseline.
		        	if (PHOTO_first_single_touch_flag) {
		        		PHOTO_before_single_location = location[0];
			        	PHOTO_first_single_touch_flag = false;
		        		return true;
		        	} else {
		        		// A move of 100 px or more between two events is not applied, but it still
		        		// becomes the new baseline.
		        		if (pointToLength(
		        			location[0],
		        			PHOTO_before_single_location
		        			)<100) {
		        			PHOTO_main_image_center.x += 
		        			location[0].x-PHOTO_before_single_location.x;
		        			PHOTO_main_image_center.y += 
		        			location[0].y-PHOTO_before_single_location.y;
		        		}
		        		PHOTO_before_single_location = location[0];
		        		ret = true;
		        	}
				}
				// Redraws the photo layer with the new transform.
				invalidate();
				ret = true;
			}
    		return ret;
		}
		
		/**
		 * Euclidean distance truncated to int.
		 */
		private int pointToLength(Point a,Point b) {
			return (int) Math.sqrt(
				Math.pow(b.x - a.x,2.0)  + 
				Math.pow(b.y - a.y,2.0)
			);
		}	
	}
	
	// 1.ラベル
	public class LabelView extends View {
		/**
		 * Label layer with no state of its own; everything it draws comes from temp_map and the
		 * Rate helpers.
		 */
		public LabelView(Context context) {
			super(context);
		}

		public void start() {
		}

		/**
		 * Draws each field whose _enabled value is 1 at rate 1.0; captureTemp repeats the same
		 * calls at output rate.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
	
			if (Integer.valueOf(temp_map.get("title_enabled"))==1) {
				put_text(canvas,"title",Integer.valueOf(temp_map.get("title_lines")),1.0);
			}
			if (Integer.valueOf(temp_map.get("price_enabled"))==1) {
				put_text(canvas,"price",Integer.valueOf(temp_map.get("price_lines")),1.0);
			}
			if (Integer.valueOf(temp_map.get("desc_enabled"))==1) {
				put_text(canvas,"desc",Integer.valueOf(temp_map.get("desc_lines")),1.0);
			}

			if (Integer.valueOf(temp_map.get("qtxt1_enabled"))==1) {
				put_text(canvas,"qtxt1",Integer.valueOf(temp_map.get("qtxt1_lines")),1.0);
			}
			if (Integer.valueOf(temp_map.get("qtxt2_enabled"))==1) {
				put_text(canvas,"qtxt2",Integer.valueOf(temp_map.get("qtxt2_lines")),1.0);
			}
			if (Integer.valueOf(temp_map.get("qtxt3_enabled"))==1) {
				put_text(canvas,"qtxt3",Integer.valueOf(temp_map.get("qtxt3_lines")),1.0);
			}
		}
		
		/**
		 * Renders one text field into a bitmap through an off-screen view and draws it at the
		 * field's position; all geometry comes from temp_map keys prefixed with kind and is scaled
		 * by rate and Rate.
		 */
		private void put_text(Canvas canvas,String kind,int max_line,double rate) {

			boolean isTate;
			// A _rad value of exactly "90" selects vertical text.
			if (temp_map.get(kind+"_rad").equals("90")) {
				 isTate = true;
			} else {
				 isTate = false;
			}

            TextView text_view = new TextView(context);
			Typeface type_face = null;
			int font_weight = Typeface.NORMAL;
			float textSize;
			String kind_text;
            int color;
            int w,h;

            double offset_s;
            double offset_h;

            // Ids 157 to 160 choose an asset typeface and weight; vertical and horizontal layouts
            // use different asset files, and other ids keep the default typeface.
            int font_id = Integer.valueOf(temp_map.get(kind+"_font_id"));
			if (isTate) {
				switch (font_id) {
					case 157:
						type_face = Typeface.createFromAsset(context.getAssets(), "ipag.ttf");
						font_weight = Typeface.NORMAL;
						offset_s = 1.0;
						offset_h = 1.0;
						break;
					case 158:
						type_face = Typeface.createFromAsset(context.getAssets(), "ipag.ttf");
						font_weight = Typeface.BOLD;
						offset_s = 1.0;
						offset_h = 1.0;
						break;
					case 159:
						type_face = Typeface.createFromAsset(context.getAssets(), "ipam.ttf");
						font_weight = Typeface.NORMAL;
						offset_s = 1.0;
						offset_h = 1.0;
						break;
					case 160:
						type_face = Typeface.createFromAsset(context.getAssets(), "ipam.ttf");
						font_weight = Typeface.BOLD;
						offset_s = 1.0;
						offset_h = 1.0;
						break;
					// Unknown fonts in vertical text keep a null typeface with no size or height
					// adjustment.
					default:
						offset_s = 1.0;
						offset_h = 1.0;
						break;
				}
			} else {
				// Horizontal text increases the box height by 10% (offset_h 1.1).
				switch (font_id) {
					case 157:
						type_face = Typeface.createFromAsset(context.getAssets(), "ipagp.ttf");
						font_weight = Typeface.NORMAL;
						offset_s = 1.0;
						offset_h = 1.1;
						break;
					case 158:
						type_face = Typeface.createFromAsset(context.getAssets(), "ipagp.ttf");
						font_weight = Typeface.BOLD;
						offset_s = 1.0;
						offset_h = 1.1;
						break;
					case 159:
						type_face = Typeface.createFromAsset(context.getAssets(), "ipamp.ttf");
						font_weight = Typeface.NORMAL;
						offset_s = 1.0;
						offset_h = 1.1;
						break;
					case 160:
						type_face = Typeface.createFromAsset(context.getAssets(), "ipamp.ttf");
						font_weight = Typeface.BOLD;
						offset_s = 1.0;
						offset_h = 1.1;
						break;
					default:
						// Unknown horizontal fonts are also drawn 5% smaller.
						offset_s = 0.95;
						offset_h = 1.1;
						break;
				}
			}
			// font_size is in tenths: 120 → 12.0, and with rate 1, offset 0.95 and a 640-px frame,
			// 12 × 0.95 × 2 = 22.8 px.
			textSize = FloatRate((float)(Integer.valueOf(temp_map.get(kind+"_font_size"))/10.0*rate*offset_s));
			kind_text = temp_map.get(kind+"_text");
			// Alpha is stored as a percent and converted with integer math, so 50 becomes 127.
			color = Color.argb(
				(Integer.valueOf(temp_map.get(kind+"_a"))*255)/100,
				Integer.valueOf(temp_map.get(kind+"_r")),
				Integer.valueOf(temp_map.get(kind+"_g")),
				Integer.valueOf(temp_map.get(kind+"_b"))
			);	


			// Box size in pixels: _h 40 with offset 1.1 on a 640-px frame gives 44 × 2 = 88.
			w = IntRate((1.0*Integer.valueOf(temp_map.get(kind+"_w")))*rate);
			h = IntRate((1.0*Integer.valueOf(temp_map.get(kind+"_h")))*rate*offset_h);

			// 幅・高さが0にならないようにする
			if (w == 0) w = 1;
			if (h == 0) h = 1;

			// 0, 1 and 2 mean left, center and right for horizontal text; vertical text passes the
			// raw value to setValign.
			int align = Integer.valueOf(temp_map.get(kind+"_align"));
			int x;
			int y;
			Bitmap bitmap;
				if (isTate) {
            	// Vertical text is drawn by VTextView, which has no parent, so it is laid out
            	// manually to the box size.
            	VTextView mTextView = new VTextView(context);

			    // テキストオブジェクト設定
                mTextView.setTypeface(type_face, font_weight);
				mTextView.setTextSize(textSize);
				mTextView.setColor(color);
				// In red mode, each text box gets a translucent red background that shows its
				// bounds.
				if (common.red_mode) mTextView.setBackgroundColor(Color.argb(128,255,0,0));
				mTextView.setValign(align);
				mTextView.setText(kind_text);

				// 表示可能範囲の設定
				mTextView.setDrawingCacheEnabled(true);
            	// Layout must come before buildDrawingCache, or there is no size to draw into.
            	mTextView.layout(0, 0, w, h);
                mTextView.buildDrawingCache(true);
                // The cache is copied before being destroyed so the bitmap stays valid afterwards.
                bitmap = Bitmap.createBitmap(mTextView.getDrawingCache());
                mTextView.destroyDrawingCache();
                mTextView.setDrawingCacheEnabled(false);
                
				// 描画位置の設定
				x = IntRate((1.0*Integer.valueOf(temp_map.get(kind+"_x")))*rate);
				y = IntRate((1.0*Integer.valueOf(temp_map.get(kind+"_y")))*rate);

			} else {
                // A null typeface keeps the TextView default.
                if (type_face != null) text_view.setTypeface(type_face, font_weight);
				// Pixel units, since textSize was already scaled by FloatRate.
				text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
				text_view.setText(kind_text);
				text_view.setTextColor(color);
				if (common.red_mode) text_view.setBackgroundColor(Color.argb(128,255,0,0));
				text_view.setWidth(w);
				text_view.setHeight(h);

				switch (align) {
					case 0:
						align = Gravity.LEFT;
					    break;
					case 1:
						align = Gravity.CENTER_HORIZONTAL;
					    break;
					case 2:
						align = Gravity.RIGHT;
					    break;
					default:
						align = Gravity.NO_GRAVITY;
				}
				// Text is always centered vertically inside its box.
				text_view.setGravity(Gravity.CENTER_VERTICAL | align);

				// 表示可能範囲の設定
				text_view.setDrawingCacheEnabled(true);
                // Unspecified measuring, then layout at the measured size, which setWidth and
                // setHeight above fix to the box size.
                text_view.measure(
                		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                text_view.layout(0, 0, text_view.getMeasuredWidth(), text_view.getMeasuredHeight());
                text_view.buildDrawingCache(true);
                bitmap = Bitmap.createBitmap(text_view.getDrawingCache());
                text_view.destroyDrawingCache();
                text_view.setDrawingCacheEnabled(false);
				
				// 描画位置の設定
				x = IntRate((1.0*Integer.valueOf(temp_map.get(kind+"_x")))*rate);
				// Moves horizontal text up by half the extra height added by offset_h: (1.1 − 1.0)
				// × 88 / 2 = 4 px.
				y = IntRate((1.0*Integer.valueOf(temp_map.get(kind+"_y")))*rate)-
					(int) ((offset_h-1.0) * h / 2);
			}
            
            // 描画処理
            Paint paint1 = new Paint();
	        // Only a translation is applied; the bitmap is already at final size.
	        Matrix matrix1 = new Matrix();
	        matrix1.postScale(1, 1);
	        matrix1.postTranslate(x,y);
	        canvas.drawBitmap(bitmap, matrix1, paint1);			
		}

	    /**
	     * Same √2 fitting as PhotoView.onMeasure, so the label layer lines up with the photo
	     * layer.
	     */
	    @Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
			int width          = MeasureSpec.getSize(widthMeasureSpec);
			int height         = MeasureSpec.getSize(heightMeasureSpec);

			if((width*1.41421356) > height) {
				if (isYoko) {
					setMeasuredDimension((int)((float)height*1.41421356), height);
				} else {
					setMeasuredDimension((int)((float)height/1.41421356), height);
				}
			} else {
				if (isYoko) {
					setMeasuredDimension(width, (int)((float)width/1.41421356));
				} else {
					setMeasuredDimension(width, (int)((float)width*1.41421356));
				}
			}
		}
	}
	
	//ここから各種動作
	private void selectText(){

		// If no field is enabled, the dialog would be empty, so only a toast is shown.
		if (Integer.valueOf(temp_map.get("title_enabled"))==0&&
			Integer.valueOf(temp_map.get("price_enabled"))==0&&
			Integer.valueOf(temp_map.get("desc_enabled"))==0&&
			Integer.valueOf(temp_map.get("qtxt1_enabled"))==0&&
			Integer.valueOf(temp_map.get("qtxt2_enabled"))==0&&
			Integer.valueOf(temp_map.get("qtxt3_enabled"))==0) {
			Toast.makeText(context,context.getString(R.string.NO_TEXTBOX),Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is rebuilt on every call from the current temp_map.
		final TextInputViewGroup text_input_viewgroup = new TextInputViewGroup(context);
		text_input_viewgroup.start();
		
		// Every edit box is filled, including hidden ones, so disabled fields keep their values
		// when written back.
		text_input_viewgroup.titleEditView.setText(temp_map.get("title_text"));
		text_input_viewgroup.priceEditView.setText(temp_map.get("price_text"));
		text_input_viewgroup.descEditView	.setText(temp_map.get("desc_text"));
		text_input_viewgroup.qtxt1EditView.setText(temp_map.get("qtxt1_text"));
		text_input_viewgroup.qtxt2EditView.setText(temp_map.get("qtxt2_text"));
		text_input_viewgroup.qtxt3EditView.setText(temp_map.get("qtxt3_text"));
		
		// Wrapped in a fixed dialog theme for the builder's styling.
		AlertDialog.Builder text_input_alert_dialog_builder = new AlertDialog.Builder(
			new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog)
		);
		
		// Not cancelable, so only the two buttons close it.
		text_input_alert_dialog_builder.setCancelable(false);
		text_input_alert_dialog_builder.setView(text_input_viewgroup);
		text_input_alert_dialog_builder.setPositiveButton(context.getString(R.string.TEXT_INPUT_YES), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// isEdited is set only if at least one text really changed; confirming unchanged
				// text leaves it as it was.
				if (!temp_map.get("title_text").equals(text_input_viewgroup.titleEditView.getText().toString())
				||  !temp_map.get("price_text").equals(text_input_viewgroup.priceEditView.getText().toString())
				||  !temp_map.get("desc_text").equals(text_input_viewgroup.descEditView.getText().toString())
				||  !temp_map.get("qtxt1_text").equals(text_input_viewgroup.qtxt1EditView.getText().toString())
				||  !temp_map.get("qtxt2_text").equals(text_input_viewgroup.qtxt2EditView.getText().toString())
				||  !temp_map.get("qtxt3_text").equals(text_input_viewgroup.qtxt3EditView.getText().toString())
				) isEdited = true;
				temp_map.put("title_text",text_input_viewgroup.titleEditView.getText().toString());
				temp_map.put("price_text",text_input_viewgroup.priceEditView.getText().toString());
				temp_map.put("desc_text",text_input_viewgroup.descEditView.getText().toString());
				temp_map.put("qtxt1_text",text_input_viewgroup.qtxt1EditView.getText().toString());
				temp_map.put("qtxt2_text",text_input_viewgroup.qtxt2EditView.getText().toString());
				temp_map.put("qtxt3_text",text_input_viewgroup.qtxt3EditView.getText().toString());
				
				// 価格欄に特定の文字列を入力すると管理者モードを切り替える
				if (temp_map.get("price_text").equals("YOUR_ADMIN_MODE_CODE")) {

					if (common.admin_mode) {
						common.unsetAdminMode();
					} else {
						common.setAdminMode();
					}
					// The control text is cleared so it is neither drawn nor saved, and the host
					// is told through an "admin_change" view.
					temp_map.put("price_text","");
					View vv = new View(context);
					vv.setTag(R.string.TAG_KEY_PAGE,page);
					vv.setTag(R.string.TAG_KEY_KIND,"admin_change");
					on_click_listener.onClick(vv);						
				}
				
				// 価格欄に特定の文字列を入力すると赤枠表示モードを切り替える
				if (temp_map.get("price_text").equals("YOUR_RED_MODE_CODE")) {
					if (common.red_mode) {
						common.unsetRedMode();
					} else {
						common.setRedMode();
					}
					// The red mode text is cleared in the same way; put_text reads red_mode when
					// drawing.
					temp_map.put("price_text","");
				}
								
				// Only the label layer depends on the texts, so only it is redrawn.
				edit_view_group.label_view.invalidate();
			}
		});
		text_input_alert_dialog_builder.setNegativeButton(context.getString(R.string.TEXT_INPUT_NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		text_input_alert_dialog_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		text_input_alert_dialog_builder.show();
	}

	/**
	 * Scrollable input form built in start from the current temp_map.
	 */
	public class TextInputViewGroup extends ScrollView {

		EditText titleEditView;
		EditText priceEditView;
		EditText descEditView;
		EditText qtxt1EditView;
		EditText qtxt2EditView;
		EditText qtxt3EditView;

		public TextInputViewGroup(Context cn) {
			super(cn);
		}

		public void start() {
			
			// Every edit box shows two lines.
			int common_lines = 2;
			
			LinearLayout ll = new LinearLayout(context);
			ll.setBackgroundColor(Color.WHITE);
			ll.setOrientation(LinearLayout.VERTICAL);

    		// Captions are non-focusable EditTexts styled as title bars; each pair is added only
    		// when its field is enabled.
    		TextView titleTextView = new EditText(context);
			titleTextView.setText(temp_map.get("title_caption"));
			titleTextView.setFocusable(false);
			titleTextView.setBackgroundColor(Color.BLACK);
			titleTextView.setTextColor(Color.WHITE);
			titleTextView.setBackgroundResource(R.drawable.title_bar);
			titleTextView.setTextSize(common.floatQ(4));
			titleTextView.setGravity(Gravity.LEFT);
			titleTextView.setPadding(common.intQ(5), common.intQ(1), common.intQ(0), common.intQ(0));
    		// Edit boxes are created even for disabled fields, because selectText reads and writes
    		// all six.
    		titleEditView = new EditText(context);
			titleEditView.setLines(common_lines);
			titleEditView.setTextSize(common.floatQ(4.0));
			if (Integer.valueOf(temp_map.get("title_enabled"))==1) {
				ll.addView(titleTextView);
    			ll.addView(titleEditView);
    		}

    		TextView priceTextView = new EditText(context);
			priceTextView.setText(temp_map.get("price_caption"));
			priceTextView.setFocusable(false);
			priceTextView.setBackgroundColor(Color.BLACK);
			priceTextView.setTextColor(Color.WHITE);
			priceTextView.setBackgroundResource(R.drawable.title_bar);
			priceTextView.setTextSize(common.floatQ(4));
			priceTextView.setGravity(Gravity.LEFT);
			priceTextView.setPadding(common.intQ(5), common.intQ(1), common.intQ(0), common.intQ(0));
    		priceEditView = new EditText(context);
			priceEditView.setLines(common_lines);
			priceEditView.setTextSize(common.floatQ(4.0));
			if (Integer.valueOf(temp_map.get("price_enabled"))==1) {
				ll.addView(priceTextView);
				ll.addView(priceEditView);
			}
			
    		TextView descTextView = new EditText(context);
			descTextView.setText(temp_map.get("desc_caption"));
			descTextView.setFocusable(false);
			descTextView.setBackgroundColor(Color.BLACK);
			descTextView.setTextColor(Color.WHITE);
			descTextView.setBackgroundResource(R.drawable.title_bar);
			descTextView.setTextSize(common.floatQ(4));
			descTextView.setGravity(Gravity.LEFT);
			descTextView.setPadding(common.intQ(5), common.intQ(1), common.intQ(0), common.intQ(0));
    		descEditView = new EditText(context);
			descEditView.setLines(common_lines);
			descEditView.setTextSize(common.floatQ(4.0));
			if (Integer.valueOf(temp_map.get("desc_enabled"))==1) {
				ll.addView(descTextView);
				ll.addView(descEditView);
			}

    		TextView qtxt1TextView = new EditText(context);
			qtxt1TextView.setText(temp_map.get("qtxt1_caption"));
			qtxt1TextView.setFocusable(false);
			qtxt1TextView.setBackgroundColor(Color.BLACK);
			qtxt1TextView.setTextColor(Color.WHITE);
			qtxt1TextView.setBackgroundResource(R.drawable.title_bar);
			qtxt1TextView.setTextSize(common.floatQ(4));
			qtxt1TextView.setGravity(Gravity.LEFT);
			qtxt1TextView.setPadding(common.intQ(5), common.intQ(1), common.intQ(0), common.intQ(0));
    		qtxt1EditView = new EditText(context);
			qtxt1EditView.setLines(common_lines);
			qtxt1EditView.setTextSize(common.floatQ(4.0));
			if (Integer.valueOf(temp_map.get("qtxt1_enabled"))==1) {
				ll.addView(qtxt1TextView);
				ll.addView(qtxt1EditView);
			}

    		TextView qtxt2TextView = new EditText(context);
			qtxt2TextView.setText(temp_map.get("qtxt2_caption"));
			qtxt2TextView.setFocusable(false);
			qtxt2TextView.setBackgroundColor(Color.BLACK);
			qtxt2TextView.setTextColor(Color.WHITE);
			qtxt2TextView.setBackgroundResource(R.drawable.title_bar);
			qtxt2TextView.setTextSize(common.floatQ(4));
			qtxt2TextView.setGravity(Gravity.LEFT);
			qtxt2TextView.setPadding(common.intQ(5), common.intQ(1), common.intQ(0), common.intQ(0));
    		qtxt2EditView = new EditText(context);
			qtxt2EditView.setLines(common_lines);
			qtxt2EditView.setTextSize(common.floatQ(4.0));
			if (Integer.valueOf(temp_map.get("qtxt2_enabled"))==1) {
				ll.addView(qtxt2TextView);
				ll.addView(qtxt2EditView);
			}

    		TextView qtxt3TextView = new EditText(context);
			qtxt3TextView.setText(temp_map.get("qtxt3_caption"));
			qtxt3TextView.setFocusable(false);
			qtxt3TextView.setBackgroundColor(Color.BLACK);
			qtxt3TextView.setTextColor(Color.WHITE);
			qtxt3TextView.setBackgroundResource(R.drawable.title_bar);
			qtxt3TextView.setTextSize(common.floatQ(4));
			qtxt3TextView.setGravity(Gravity.LEFT);
			qtxt3TextView.setPadding(common.intQ(5), common.intQ(1), common.intQ(0), common.intQ(0));
    		qtxt3EditView = new EditText(context);
			qtxt3EditView.setLines(common_lines);
			qtxt3EditView.setTextSize(common.floatQ(4.0));
			if (Integer.valueOf(temp_map.get("qtxt3_enabled"))==1) {
				ll.addView(qtxt3TextView);
				ll.addView(qtxt3EditView);
			}
			
    		// A fixed red notice about the input length limit is always shown last.
    		TextView commentTextView = new EditText(context);
			commentTextView.setText("入力する文字の最大数は制限がありますのでご注意ください");
			commentTextView.setFocusable(false);
			commentTextView.setBackgroundColor(Color.BLACK);
			commentTextView.setTextColor(Color.RED);
			commentTextView.setBackgroundResource(R.drawable.title_bar2);
			// Pixel units here, unlike the other sizes set in this form.
			commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, common.floatQ(9.5));
			commentTextView.setPadding(common.intQ(9), common.intQ(3), common.intQ(0), common.intQ(3));
			ll.addView(commentTextView);

            addView(ll);
		    // Touching a caption hides the soft keyboard; returning false lets normal touch
		    // handling continue.
		    titleTextView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            return false;
		        }
		    });
		    priceTextView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            return false;
		        }
		    });
		    descTextView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            return false;
		        }
		    });
		    qtxt1TextView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            return false;
		        }
		    });
		    qtxt2TextView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            return false;
		        }
		    });
		    qtxt3TextView.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            return false;
		        }
		    });

		}
	}
	
	// SQLの文字列リテラル用にシングルクォートをエスケープする
	private static String escapeSql(String s) {
		// Doubles single quotes so the value fits inside a '...' SQL literal; null stays null and,
		// once concatenated, becomes the text null inside the quotes.
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * Stores the current work: a new t_saved row or an update of the open one, then the thumbnail,
	 * template, photo and optional original photo files named after the saved id.
	 */
	public void onSave() {
		
		// Cleared at the start, so a later file failure still leaves the work marked as saved.
		isEdited = false;
		String sql;
		int image_w;
		int image_h;
		// The photo's current pixel size is stored with the transform.
		image_w = user_image.getWidth();
		image_h = user_image.getHeight();
		HashMap<String,String> map = temp_map;
		// -1 means nothing is saved yet, so the whole template row is copied along with the user's
		// edits; effect columns get slots 1, 3, 2, 5, 4 to match their column order.
		if (common.selectedSaved==-1) {
			// 保存されたテンプレートがない場合
			sql = "INSERT INTO t_saved " +
			 "(temp_id,cat_id,temp_ja,temp_en,in_public,for_purchase,item_id,"+
			 "title_font_id,title_font_size,title_r,title_g,title_b,title_a,title_x,title_y,title_w,title_h,title_rad,title_align,title_baseline,"+
			 "title_text_ja,title_text_en,"+
			 "price_font_id,price_font_size,price_r,price_g,price_b,price_a,price_x,price_y,price_w,price_h,price_rad,price_align,price_baseline,"+
			 "price_text_ja,price_text_en,"+
			 "desc_font_id,desc_font_size,desc_r,desc_g,desc_b,desc_a,desc_x,desc_y,desc_w,desc_h,desc_rad,desc_align,desc_baseline,"+
			 "desc_text_ja,desc_text_en,"+
			 "sort_order_ja,sort_order_en,"+
			 "flg_style1,flg_style2,flg_style3,flg_style4,flg_style5,flg_style6,flg_style7,flg_style8,flg_style9,flg_style10,"+
             "flg_style11,flg_style12,flg_style13,flg_style14,flg_style15,flg_style16,flg_style17,flg_style18,flg_style19,flg_style20,"+
             "temp_ver,saved_date,"+
			 "selected_style_id,selected_cat_id,"+
			 "saved_title_text,saved_price_text,saved_desc_text,"+
			 "image_x,image_y,image_w,image_h,image_rad,image_scale,"+
			 "effect_bokashi,effect_shikiso,effect_contrast,effect_saido,effect_meido,"+
			 "effect_bokashi_x,effect_bokashi_y,effect_bokashi_size,"+
			 "is_yoko,title_caption,title_lines,price_caption,price_lines,desc_caption,desc_lines,"+
			 "title_enabled,price_enabled,desc_enabled,"+
			 "qtxt1_enabled,qtxt1_font_id,qtxt1_font_size,qtxt1_r,qtxt1_g,qtxt1_b,qtxt1_a,qtxt1_x,qtxt1_y,qtxt1_w,qtxt1_h,qtxt1_rad,qtxt1_align,qtxt1_baseline,qtxt1_text_ja,qtxt1_text_en,qtxt1_caption,qtxt1_lines,saved_qtxt1_text,"+
			 "qtxt2_enabled,qtxt2_font_id,qtxt2_font_size,qtxt2_r,qtxt2_g,qtxt2_b,qtxt2_a,qtxt2_x,qtxt2_y,qtxt2_w,qtxt2_h,qtxt2_rad,qtxt2_align,qtxt2_baseline,qtxt2_text_ja,qtxt2_text_en,qtxt2_caption,qtxt2_lines,saved_qtxt2_text,"+
			 "qtxt3_enabled,qtxt3_font_id,qtxt3_font_size,qtxt3_r,qtxt3_g,qtxt3_b,qtxt3_a,qtxt3_x,qtxt3_y,qtxt3_w,qtxt3_h,qtxt3_rad,qtxt3_align,qtxt3_baseline,qtxt3_text_ja,qtxt3_text_en,qtxt3_caption,qtxt3_lines,saved_qtxt3_text) "+
			 "VALUES ("+
			 map.get("temp_id")+","+
			 map.get("cat_id")+",'"+
			 escapeSql(map.get("temp_ja"))+"','"+
			 escapeSql(map.get("temp_en"))+"',"+
			 map.get("in_public")+","+
			 map.get("for_purchase")+",'"+
			 escapeSql(map.get("item_id"))+"'"+","+
			 map.get("title_font_id")+","+
			 map.get("title_font_size")+","+
			 map.get("title_r")+","+
			 map.get("title_g")+","+
			 map.get("title_b")+","+
			 map.get("title_a")+","+
			 map.get("title_x")+","+
			 map.get("title_y")+","+
			 map.get("title_w")+","+
			 map.get("title_h")+","+
			 map.get("title_rad")+","+
			 map.get("title_align")+","+
			 map.get("title_baseline")+","+
			 "'"+escapeSql(map.get("title_text_ja"))+"'"+","+
			 "'"+escapeSql(map.get("title_text_en"))+"'"+","+
			 map.get("price_font_id")+","+
			 map.get("price_font_size")+","+
			 map.get("price_r")+","+
			 map.get("price_g")+","+
			 map.get("price_b")+","+
			 map.get("price_a")+","+
			 map.get("price_x")+","+
			 map.get("price_y")+","+
			 map.get("price_w")+","+
			 map.get("price_h")+","+
			 map.get("price_rad")+","+
			 map.get("price_align")+","+
			 map.get("price_baseline")+","+
			 "'"+escapeSql(map.get("price_text_ja"))+"'"+","+
			 "'"+escapeSql(map.get("price_text_en"))+"'"+","+
			 map.get("desc_font_id")+","+
			 map.get("desc_font_size")+","+
			 map.get("desc_r")+","+
			 map.get("desc_g")+","+
			 map.get("desc_b")+","+
			 map.get("desc_a")+","+
			 map.get("desc_x")+","+
			 map.get("desc_y")+","+
			 map.get("desc_w")+","+
			 map.get("desc_h")+","+
			 map.get("desc_rad")+","+
			 map.get("desc_align")+","+
			 map.get("desc_baseline")+","+
			 "'"+escapeSql(map.get("desc_text_ja"))+"'"+","+
			 "'"+escapeSql(map.get("desc_text_en"))+"'"+","+
			 map.get("sort_order_ja")+","+
			 map.get("sort_order_en")+","+
			 map.get("flg_style1")+","+
			 map.get("flg_style2")+","+
			 map.get("flg_style3")+","+
			 map.get("flg_style4")+","+
			 map.get("flg_style5")+","+
			 map.get("flg_style6")+","+
			 map.get("flg_style7")+","+
			 map.get("flg_style8")+","+
			 map.get("flg_style9")+","+
			 map.get("flg_style10")+","+
			 map.get("flg_style11")+","+
			 map.get("flg_style12")+","+
			 map.get("flg_style13")+","+
			 map.get("flg_style14")+","+
			 map.get("flg_style15")+","+
			 map.get("flg_style16")+","+
			 map.get("flg_style17")+","+
			 map.get("flg_style18")+","+
			 map.get("flg_style19")+","+
			 map.get("flg_style20")+","+
			 map.get("temp_ver")+","+
			 "DATETIME('now')"+","+
			 common.selectedStyle+","+ 
			 common.selectedCat+","+ 
			 "'"+escapeSql(map.get("title_text"))+"','"+
			 escapeSql(map.get("price_text"))+"','"+
			 escapeSql(map.get("desc_text"))+"'"+","+
			 PHOTO_main_image_center.x+","+
			 PHOTO_main_image_center.y+","+
			 image_w+","+
			 image_h+","+
			 PHOTO_main_image_kakudo+","+
			 PHOTO_main_image_scale+","+
			 epvg.effect_value[1]+","+
			 epvg.effect_value[3]+","+
			 epvg.effect_value[2]+","+
			 epvg.effect_value[5]+","+
			 epvg.effect_value[4]+","+
			 epvg.bokashi_center_x+","+
			 epvg.bokashi_center_y+","+
			 epvg.effect_value_bokashi_size+
			 ','+
			 map.get("is_yoko")+","+
			 "'"+escapeSql(map.get("title_caption"))+"',"+
			 map.get("title_lines")+","+
			 "'"+escapeSql(map.get("price_caption"))+"',"+
			 map.get("price_lines")+","+
			 "'"+escapeSql(map.get("desc_caption"))+"',"+
			 map.get("desc_lines")+","+
			 map.get("title_enabled")+","+
			 map.get("price_enabled")+","+
			 map.get("desc_enabled")+","+
			 map.get("qtxt1_enabled")+","+
			 map.get("qtxt1_font_id")+","+
			 map.get("qtxt1_font_size")+","+
			 map.get("qtxt1_r")+","+
			 map.get("qtxt1_g")+","+
			 map.get("qtxt1_b")+","+
			 map.get("qtxt1_a")+","+
			 map.get("qtxt1_x")+","+
			 map.get("qtxt1_y")+","+
			 map.get("qtxt1_w")+","+
			 map.get("qtxt1_h")+","+
			 map.get("qtxt1_rad")+","+
			 map.get("qtxt1_align")+","+
			 map.get("qtxt1_baseline")+","+
			 "'"+escapeSql(map.get("qtxt1_text_ja"))+"','"+escapeSql(map.get("qtxt1_text_en"))+"','"+escapeSql(map.get("qtxt1_caption"))+"',"+ map.get("qtxt1_lines")+
			 ",'"+escapeSql(map.get("qtxt1_text"))+"',"+
			 
			 map.get("qtxt2_enabled")+","+
			 map.get("qtxt2_font_id")+","+
			 map.get("qtxt2_font_size")+","+
			 map.get("qtxt2_r")+","+
			 map.get("qtxt2_g")+","+
			 map.get("qtxt2_b")+","+
			 map.get("qtxt2_a")+","+
			 map.get("qtxt2_x")+","+
			 map.get("qtxt2_y")+","+
			 map.get("qtxt2_w")+","+
			 map.get("qtxt2_h")+","+
			 map.get("qtxt2_rad")+","+
			 map.get("qtxt2_align")+","+
			 map.get("qtxt2_baseline")+","+
			 "'"+escapeSql(map.get("qtxt2_text_ja"))+"','"+escapeSql(map.get("qtxt2_text_en"))+"','"+escapeSql(map.get("qtxt2_caption"))+"',"+ map.get("qtxt2_lines")+
			 ",'"+escapeSql(map.get("qtxt2_text"))+"',"+

			 map.get("qtxt3_enabled")+","+
			 map.get("qtxt3_font_id")+","+
			 map.get("qtxt3_font_size")+","+
			 map.get("qtxt3_r")+","+
			 map.get("qtxt3_g")+","+
			 map.get("qtxt3_b")+","+
			 map.get("qtxt3_a")+","+
			 map.get("qtxt3_x")+","+
			 map.get("qtxt3_y")+","+
			 map.get("qtxt3_w")+","+
			 map.get("qtxt3_h")+","+
			 map.get("qtxt3_rad")+","+
			 map.get("qtxt3_align")+","+
			 map.get("qtxt3_baseline")+","+
			 "'"+escapeSql(map.get("qtxt3_text_ja"))+"','"+escapeSql(map.get("qtxt3_text_en"))+"','"+escapeSql(map.get("qtxt3_caption"))+"',"+ map.get("qtxt3_lines")+
			 ",'"+escapeSql(map.get("qtxt3_text"))+"'"+
			 ");";
			// DATETIME('now') in the statement is evaluated by SQLite.
			common.user_db.execSQL(sql);
			// The highest id is read back as the new row's id, and later saves then take the
			// update branch.
			sql = "SELECT MAX(saved_id) AS max_id from t_saved;";
			Cursor cursor = common.user_db.rawQuery(sql, null);
			cursor.moveToNext();
			common.selectedSaved = Integer.valueOf(cursor.getString(0));
			cursor.close();
			common.write_log(6,Integer.valueOf(map.get("temp_id")),-1); // テンプレートの作成ログ	
		} else {
			// 上書きすべき場合	
			sql = "UPDATE t_saved SET "+
			 "saved_title_text = '"+escapeSql(map.get("title_text"))+"' "+
			 ",saved_price_text = '"+escapeSql(map.get("price_text"))+"' "+
			 ",saved_desc_text = '"+escapeSql(map.get("desc_text"))+"' "+
			 ",saved_qtxt1_text = '"+escapeSql(map.get("qtxt1_text"))+"' "+
			 ",saved_qtxt2_text = '"+escapeSql(map.get("qtxt2_text"))+"' "+
			 ",saved_qtxt3_text = '"+escapeSql(map.get("qtxt3_text"))+"' "+
			 ",image_x = "+PHOTO_main_image_center.x+" "+
			 ",image_y = "+PHOTO_main_image_center.y+" "+
			 ",image_w = "+image_w+" "+
			 ",image_h = "+image_h+" "+
			 ",image_rad = "+PHOTO_main_image_kakudo+" "+
			 ",image_scale = "+PHOTO_main_image_scale+" "+
			 ",effect_bokashi = "+epvg.effect_value[1]+" "+
			 ",effect_contrast= "+epvg.effect_value[2]+" "+
			 ",effect_shikiso = "+epvg.effect_value[3]+" "+
			 ",effect_meido   = "+epvg.effect_value[4]+" "+
			 ",effect_saido   = "+epvg.effect_value[5]+" "+
			 ",effect_bokashi_size = "+epvg.effect_value_bokashi_size+" "+
			 ",effect_bokashi_x = "+epvg.bokashi_center_x+" "+
			 ",effect_bokashi_y = "+epvg.bokashi_center_y+" "+
			 "WHERE saved_id = "+common.selectedSaved+
			 ";";
			// Only texts, photo transform and effect values are overwritten; the template columns
			// copied at insert time stay as they were.
			common.user_db.execSQL(sql);
			
			common.write_log(7,Integer.valueOf(map.get("temp_id")),common.selectedSaved); // テンプレートの修正ログ
		}

		Log.d("selectedSaved",""+common.selectedSaved);

		// サムネイル画像の保存
		Bitmap thumb_b = captureTemp(160);
        FileOutputStream out;
		try {
            
			// Thumbnail rendered 160 wide (226 high for portrait); failures are ignored.
			out = context.openFileOutput(String.format("save_%s_thumb.png",common.selectedSaved), Context.MODE_PRIVATE);
			thumb_b.compress(Bitmap.CompressFormat.PNG, 100, out);
			if (out != null) out.close();
		} catch (Exception e) {
			;
		}
			
		// 元テンプレート画像の保存
		
		FileInputStream fis;
		try {
			// Copies the cached template image for selectedTemp into this entry's own file, so
			// onChangeTempSave can load it without the cache.
			fis = context.openFileInput(String.format("temp_%s_temp.png",common.selectedTemp));
			FileChannel iChannel = fis.getChannel();
			FileOutputStream fos = context.openFileOutput(String.format("save_%s_temp.png",common.selectedSaved), Context.MODE_PRIVATE);
			FileChannel oChannel = fos.getChannel();
			// The whole file is transferred in one call starting at offset 0.
			iChannel.transferTo(0, iChannel.size(), oChannel);
			iChannel.close();
			oChannel.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// ユーザ写真の保存
		try {
            String user_filename = String.format("save_%s_photo.jpeg",common.selectedSaved);
			// The processed photo is written at JPEG quality 100, and then GPS Exif tags are
			// copied onto it.
			out = context.openFileOutput(user_filename, Context.MODE_PRIVATE);
			user_image.compress(Bitmap.CompressFormat.JPEG, 100, out);
			if (out != null) out.close();
			// ファイルにExif情報を書き込む
			saveExifToJpg(context.getFilesDir().getPath() + "/"+user_filename);
		} catch (Exception e) {
			// If the main photo cannot be written, an error is shown and the original photo file
			// and the success toast are skipped.
			Toast.makeText(context,context.getString(R.string.SAVE_ERROR), Toast.LENGTH_SHORT).show();
			return;
		}

		// With an original photo it is written; without one, any earlier original file is deleted
		// so it does not belong to a replaced photo.
		if (hasOrgPhoto) {
			// 加工前のユーザ写真の保存
			try {
	            
				out = context.openFileOutput(String.format("save_%s_photo_org.jpeg",common.selectedSaved), Context.MODE_PRIVATE);
				user_image_org.compress(Bitmap.CompressFormat.JPEG, 100, out);
				if (out != null) out.close();
			} catch (Exception e) {
				;
			}
		} else {
			// 差し替えた写真に前の加工前写真を残さない
			context.deleteFile(String.format("save_%s_photo_org.jpeg",common.selectedSaved));
		}

		Toast.makeText(context,context.getString(R.string.USER_SAVED), Toast.LENGTH_SHORT).show(); // 保存完了時に表示
	}
	
	/**
	 * Exports a 1280-wide PNG to the gallery and logs code 14.
	 */
	public void onSaveAsImage() {		
		captureSave(1280);
		Toast.makeText(context,context.getString(R.string.SAVED_AS_PHOTO), Toast.LENGTH_SHORT).show(); // 保存完了時に表示
		common.write_log(14,common.selectedTemp,-1); // テンプレートの出力ログ
	}
	
	public String captureSave(int output_width) {
		return captureSaveExe(output_width,"png");
	}	
	
	/**
	 * Renders at output_width, writes it to a new file name from FileUtil, registers it with the
	 * media scanner and returns the path, even if writing failed.
	 */
	public String captureSaveExe(int output_width,String image_type) {
		
		// 指定サイズで実行
		Bitmap bitmap = captureTemp(output_width);
		
	    FileUtil fu = new FileUtil();
	    // The extension is passed so the name matches the format written below.
	    fu.makeNewFileName(image_type);
	    String AttachName = fu.fullFileName;

	    try {
	        FileOutputStream out = new FileOutputStream(AttachName);
	        // Only "png" and "jpeg" write image data; any other type leaves the file empty.
	        if (image_type.equals("png")) {
	        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	        } else if (image_type.equals("jpeg")) {
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        }
	        out.flush();
	        out.close();

	    } catch (IOException e) {
	    }

	    // 保存した画像をメディアストアに登録する
	    // （_dataを直接書くことは今のメディアストアでは許されないので、スキャンで登録する）
	    android.media.MediaScannerConnection.scanFile(context, new String[]{AttachName}, new String[]{"image/"+image_type}, null);
	    
	    // The scan request is asynchronous and the path is returned right away.
	    return AttachName;
	}

	/**
	 * Sends a 640-wide JPEG through an ACTION_SEND chooser and logs code 15.
	 */
	public void onSentMail() {		
		String image_file_name;
		image_file_name = captureSaveExe(640,"jpeg");
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    intent.setData(Uri.parse("mailto:"));
	    intent.putExtra(Intent.EXTRA_SUBJECT, "");
	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image_file_name)));
	    intent.setType("image/*");
	    context.startActivity(intent);
		common.write_log(15,common.selectedTemp,-1); // テンプレートの出力ログ
	}
	
	/**
	 * Shares a 640-wide JPEG directly with the first app whose ACTION_SEND activity class name
	 * contains appName.
	 */
	public void onSendBySNS(final String appName) {
		
	    String image_file_name;
		image_file_name = captureSaveExe(640,"jpeg");
		
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image_file_name)));
	    shareIntent.setType("image/*");
	    // Lists activities able to receive an image stream.
	    List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(shareIntent, 0);
	    for (int i=0, count=activityList.size(); i < count; i++) {
	    	ResolveInfo app = activityList.get(i);
	    	// Matching is by substring of the activity class name, not of the package.
	    	if (app.activityInfo.name.contains(appName)) {
	    		ActivityInfo activity = app.activityInfo;
	    		ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
	    		shareIntent.setComponent(name);
	    		// The component is set first, so the intent goes to that activity with no chooser.
	    		context.startActivity(shareIntent);
	    		
	    		if (appName.equals("twitter")) {
	    			common.write_log(8,common.selectedTemp,-1); // テンプレートの出力ログ
	    		}
	    		if (appName.equals("facebook")) {
	    			common.write_log(9,common.selectedTemp,-1); // テンプレートの出力ログ
	    		}
	    		if (appName.equals("line")) {
	    			common.write_log(10,common.selectedTemp,-1); // テンプレートの出力ログ
	    		}
	    		if (appName.equals("instagram")) {
	    			common.write_log(36,common.selectedTemp,-1); // テンプレートの出力ログ
	    		}
	    		// Only the first match is launched; if none match, the exported file stays but
	    		// nothing is opened or logged.
	    		break;
	    	}
	    }
	}

	/**
	 * Offers four printing apps; installed ones receive the rendered image and missing ones open
	 * their store page.
	 */
	public void onPrint() {
		final String[] package_name = {
			"jp.co.canon.bsd.android.aepp.activity",
			"epson.print",
			"com.hp.android.print",
			"com.brother.mfc.brprint"
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.PRINT_TITLE));

		String[] installed_str = {
				context.getString(R.string.PRINT_NOINSTALLED),
				context.getString(R.string.PRINT_NOINSTALLED),
				context.getString(R.string.PRINT_NOINSTALLED),
				context.getString(R.string.PRINT_NOINSTALLED)
		};

		// Index i in this array, package_name and items refers to the same app.
		final boolean[] installed_flag = new boolean[4];

		// Each installed package is compared with the four names by exact match.
		final List<ApplicationInfo> list = context.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo ai: list) {

			for (int i=0;i<package_name.length;i++) {
				if (ai.packageName.equals(package_name[i])) {
					installed_str[i] = context.getString(R.string.PRINT_INSTALLED);
					installed_flag[i] = true;
				}
			}

		}

		String[] items = {
			"Canon    (" + installed_str[0] + ")",
			"Epson    (" + installed_str[1] + ")",
			"HP           (" + installed_str[2] + ")",
			"Brother  (" + installed_str[3] + ")"
		};

		builder.setItems(
			items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// The click index selects the package from the same position in package_name.
					if (installed_flag[i]) {
						// Printが入っている場合
						String image_file_name;
						// The first app receives JPEG and the others PNG, all 1280 wide.
						if (i == 0) {
							image_file_name = captureSaveExe(1280,"jpeg");
						} else {
							image_file_name = captureSaveExe(1280,"png");
						}
						// setPackage restricts ACTION_VIEW to that app.
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setPackage(package_name[i]);
						File sendFile = new File(image_file_name);
						it.setDataAndType(Uri.fromFile(sendFile), "image/*");
						context.startActivity(it);
						common.write_log(13,common.selectedTemp,-1); // テンプレートの出力ログ
					} else {
						// Printが入っていない場合
						Uri uri = Uri.parse("market://details?id="+package_name[i]);
						// The store listing is opened by package id; code 13 is logged with 4 in
						// this case.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);
						common.write_log(13,common.selectedTemp,4); // テンプレートの出力ログ
					}
				}
			}
		);
		
		builder.setNegativeButton(context.getString(R.string.ACTION_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		builder.show();
	}
	
	/**
	 * Deletes the open saved entry after confirmation: its row, then each of its four files, then
	 * notifies the host with "deleted".
	 */
	void onDelete() {
		// 保存されたテンプレートであることが前提
		new AlertDialog.Builder(context)
	        .setTitle(context.getString(R.string.DELETE_SAVED)) 
			.setPositiveButton(context.getString(R.string.DELETE_YES), 
	            new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String sql;
						//DBイメージデータ削除
						sql = "delete from t_saved WHERE saved_id = "+common.selectedSaved+";";
						// Uses selectedSaved as it is, so it must point to a real row.
						common.user_db.execSQL(sql);
						//サムネイル削除
						String s1 = context.getFilesDir().getPath() + "/"+String.format("save_%s_thumb.png",common.selectedSaved);
						File f1 = new File(s1);
						// Files are removed only if present, so missing ones are skipped quietly.
						if(f1.exists()) f1.delete();
						//元テンプレート削除
						String s2 = context.getFilesDir().getPath() + "/"+String.format("save_%s_temp.png",common.selectedSaved);
						File f2 = new File(s2);
						if(f2.exists()) f2.delete();
						//保存した写真データ削除
						String s3 = context.getFilesDir().getPath() + "/"+String.format("save_%s_photo.jpeg",common.selectedSaved);
						File f3 = new File(s3);
						if(f3.exists()) f3.delete();
						//加工前の写真データ削除
						context.deleteFile(String.format("save_%s_photo_org.jpeg",common.selectedSaved));

						Toast.makeText(context,context.getString(R.string.DELETEED), Toast.LENGTH_SHORT).show();
						// The host receives a view tagged with this page and kind "deleted".
						View vv = new View(context);
						vv.setTag(R.string.TAG_KEY_PAGE,page);
						vv.setTag(R.string.TAG_KEY_KIND,"deleted");
						on_click_listener.onClick(vv);
					}
				}
	        )
			.setNegativeButton(context.getString(R.string.DELETE_NO), 
	            new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}
	        ).show();
	}
	
	/**
	 * Uploads a 541-wide PNG and the field texts without the user photo; the result is shown in an
	 * alert.
	 */
	void onPublish() {		
		String image_file_name;
		image_file_name = captureSave(541); // テンプレートの画像保存処理
		
		// The handler runs after the upload finishes; code "0" means success, and any other code
		// shows the server's msg.
		UploadAsyncTask upload_async_task = new UploadAsyncTask(new HttpPostHandler() {
			@Override
			public void onPostCompleted(String json_str) {
				try {
					// エラーなく実行された場合
					JSONObject rootObject = new JSONObject(json_str);
					// A JSON problem and a failed post both end in alertUploadError.
					if (rootObject.getString("code").equals("0")) {
						new AlertDialog.Builder(context)
					        .setTitle(context.getString(R.string.PUBLISH_AFTER_ALERT)) 
							.setPositiveButton("OK", 
					            new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								}
					        ).show();
					// エラーがあった場合
					} else {
						new AlertDialog.Builder(context)
				        .setTitle(rootObject.getString("msg")) 
						.setPositiveButton("OK", 
				            new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							}
				        ).show();
					}
					
				// 実行に失敗
				} catch (JSONException e) {
					alertUploadError();
				}
			}
			@Override
			public void onPostFailed(String json_str) {
				alertUploadError();
			}
		},context);
		// Arguments are positional; the user photo path is empty and the transform values are "0",
		// so no photo data is sent.
		upload_async_task.execute(
			image_file_name, 
			"https://upload-host.example/api/uploader.php", 
			common.device_code,
			common.selectedTemp+"",
			temp_map.get("title_text"),
			temp_map.get("price_text"),
			temp_map.get("desc_text"),
			temp_map.get("qtxt1_text"),
			temp_map.get("qtxt2_text"),
			temp_map.get("qtxt3_text"),
			common.lang,
			common.shopID+"",
			common.shopHush,
			"1",
			"a"+common.versionName, // アプリのバージョン
			"", // ユーザ写真を添付しない
			"0",
			"0",
			"0",
			"0"
		);	
		// Logged as soon as the upload starts, not when it finishes.
		common.write_log(11,common.selectedTemp,-1);
	}
	
	// 送信に失敗したことを伝える（注文中のくるくるも止める）
	void alertUploadError() {
		// Tells the host, under page "com", to stop the progress indicator, then shows the upload
		// error alert.
		View vv = new View(context);
		vv.setTag(R.string.TAG_KEY_PAGE,"com");
		vv.setTag(R.string.TAG_KEY_KIND,"kurukuru_stop");
		on_click_listener.onClick(vv);
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.UPLOAD_ERROR)).setPositiveButton("OK", null).show();
	}
	
	/**
	 * Refuses to upload unsaved work and shows an alert instead.
	 */
	void onPouch() {
		if (isEdited) {
			new AlertDialog.Builder(context)
		        .setTitle(context.getString(R.string.EDITED_CLOSE_ALERT_POUCH)) 
				.setPositiveButton("OK", 
		            new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}
		        ).show();
			return;
		}
		
		onPouchExec();
	}
	
	/**
	 * Uploads the rendered page together with the user photo and its transform; on success, passes
	 * the returned url to the host under kind "pouch".
	 */
	void onPouchExec() {
		
		View vv = new View(context);
		vv.setTag(R.string.TAG_KEY_PAGE,"com");
		vv.setTag(R.string.TAG_KEY_KIND,"kurukuru_start");
		// The host shows a progress indicator before the upload starts; alertUploadError stops it
		// on failure.
		on_click_listener.onClick(vv);
		
		String image_file_name;
		// The page is rendered 1280 wide as PNG.
		image_file_name = captureSave(1280);
		
		String user_image_file_name = "";
		try {
			
			// The photo goes to a fixed temporary file, deleted first, written at JPEG quality 85,
			// then GPS tags are added; failures are ignored and the path is still sent.
			user_image_file_name = context.getFilesDir().getPath() + "/"+"save_photo_tmp.jpeg";
			
			File f = new File(user_image_file_name);
			if(f.exists()) f.delete();
			// アップロード用にjpeg(品質85%)で保存
			FileOutputStream out = context.openFileOutput("save_photo_tmp.jpeg", Context.MODE_PRIVATE);
			user_image.compress(Bitmap.CompressFormat.JPEG, 85, out);
			if (out != null) out.close();
			// ファイルにExif情報を書き込む
			saveExifToJpg(user_image_file_name);
			
		} catch (Exception e) {
			;
		}
		
		// Success needs code "0" in the reply; every other outcome calls alertUploadError.
		UploadAsyncTask upload_async_task = new UploadAsyncTask(new HttpPostHandler() {
			@Override
			public void onPostCompleted(String json_str) {
				try {
					// エラーなく実行された場合
					JSONObject rootObject = new JSONObject(json_str);
					if (rootObject.getString("code").equals("0")) {
						View vv = new View(context);
						vv.setTag(R.string.TAG_KEY_PAGE,page);
						vv.setTag(R.string.TAG_KEY_KIND,"pouch");
						vv.setTag(R.string.TAG_KEY_SELECTED,rootObject.getString("url"));
						on_click_listener.onClick(vv);
					} else {
						alertUploadError();
					}
					
				// 実行に失敗
				} catch (JSONException e) {
					alertUploadError();
				}
			}
			@Override
			public void onPostFailed(String json_str) {
				alertUploadError();
			}
		},context);
		// Unlike onPublish, this passes the photo path and the center, rotation and scale so the
		// photo can be placed again.
		upload_async_task.execute(
			image_file_name, 
			"https://upload-host.example/api/pouch_uploader.php", 
			common.device_code,
			common.selectedTemp+"",
			temp_map.get("title_text"),
			temp_map.get("price_text"),
			temp_map.get("desc_text"),
			temp_map.get("qtxt1_text"),
			temp_map.get("qtxt2_text"),
			temp_map.get("qtxt3_text"),
			common.lang,
			common.shopID+"",
			common.shopHush,
			"",
			"a"+common.versionName, // アプリのバージョン
			user_image_file_name,
			""+PHOTO_main_image_center.x,
			""+PHOTO_main_image_center.y,
			""+PHOTO_main_image_kakudo,
			""+PHOTO_main_image_scale	
		);
		common.write_log(16,common.selectedTemp,-1); // テンプレートの出力ログ
	}

	/**
	 * Compressing a Bitmap does not carry over the source photo's Exif, so the four GPS tags are
	 * copied from the Exif read when the photo was loaded.
	 */
	private void saveExifToJpg(String filename) {
		// 以下はファイルにExif情報を書き込む処理です
		if (common.userPhotoExifInterface!=null) {
			try {
				// Nothing is written unless a latitude is present and not empty; the other three
				// tags are copied as read.
				String lat = common.userPhotoExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
				String lon = common.userPhotoExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
				String lat_ref = common.userPhotoExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
				String lon_ref = common.userPhotoExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
				
				if (lat != null && !lat.equals("")) {
					ExifInterface ex = new ExifInterface(filename);
					ex.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
					ex.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
					ex.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat_ref);
					ex.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon_ref);
					ex.saveAttributes();
				}
			} catch (IOException e1) {
				;
			}
		}
	}	
	
	/**
	 * Renders the full page off screen at a chosen width: photo, then template, then text fields,
	 * the same layers and order the screen uses.
	 */
	public Bitmap captureTemp(int output_width) {
		
		// For landscape the width is stretched by √2, so the requested number becomes the short
		// side: 1280 gives 1810×1280, while portrait gives 1280×1810.
		if (isYoko) output_width = (int)(output_width*1.41421356);
		// Output pixels per edit-view pixel; 1280 output with EditWidth 640 gives 2.0 for the
		// photo and text positions.
		double rate = (1.0*output_width)/common.EditWidth;
		
		Bitmap bitmap;
		if (isYoko) {
			bitmap = Bitmap.createBitmap(output_width, (int)(output_width/1.41421356), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(output_width, (int)(output_width*1.41421356), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);

		// 写真の読み込み
		edit_view_group.photo_view.put_pic(canvas,rate);

        Paint paint2 = new Paint();
		Matrix matrix2 = new Matrix();
        // テンプレートの読み込み
		Bitmap b_temp = ((BitmapDrawable)image_view_temp.getDrawable()).getBitmap();
        matrix2.postTranslate(0, 0);
		// The template is scaled by its own width, since its bitmap size does not have to match
		// the edit area; a 1000-wide template gives 1.28 at 1280 output.
		float rate_t = (float) (1.0*output_width/b_temp.getWidth());
        matrix2.postScale(rate_t,rate_t);
        canvas.drawBitmap(b_temp, matrix2, paint2);

		// The same enabled checks as LabelView.onDraw, at output rate.
		if (Integer.valueOf(temp_map.get("title_enabled"))==1) {
			edit_view_group.label_view.put_text(canvas,"title",Integer.valueOf(temp_map.get("title_lines")),rate);
		}

		if (Integer.valueOf(temp_map.get("price_enabled"))==1) {
			edit_view_group.label_view.put_text(canvas,"price",Integer.valueOf(temp_map.get("price_lines")),rate);
		}
		
		if (Integer.valueOf(temp_map.get("desc_enabled"))==1) {
			edit_view_group.label_view.put_text(canvas,"desc",Integer.valueOf(temp_map.get("desc_lines")),rate);
		}

		if (Integer.valueOf(temp_map.get("qtxt1_enabled"))==1) {
			edit_view_group.label_view.put_text(canvas,"qtxt1",Integer.valueOf(temp_map.get("qtxt1_lines")),rate);
		}
		if (Integer.valueOf(temp_map.get("qtxt2_enabled"))==1) {
			edit_view_group.label_view.put_text(canvas,"qtxt2",Integer.valueOf(temp_map.get("qtxt2_lines")),rate);
		}
		if (Integer.valueOf(temp_map.get("qtxt3_enabled"))==1) {
			edit_view_group.label_view.put_text(canvas,"qtxt3",Integer.valueOf(temp_map.get("qtxt3_lines")),rate);
		}

		return bitmap;
	}	

	/**
	 * Shows tutorial num once: the first call stores "1" in preferences and asks the host to start
	 * it, and later calls do nothing.
	 */
	public void tutorial_start(String num) {
		
		SharedPreferences pref = context.getSharedPreferences("ralrarel", Context.MODE_PRIVATE);
		if (pref.getString("TUTORIAL_"+num,"0").equals("0")) {
			SharedPreferences.Editor e = pref.edit();
			e.putString("TUTORIAL_"+num,"1");
			// commit writes the flag before the host is notified.
			e.commit();
			View vv = new View(context);
			vv.setTag(R.string.TAG_KEY_PAGE,page);
			vv.setTag(R.string.TAG_KEY_KIND,"tutorial_start");
			vv.setTag(R.string.TAG_KEY_SELECTED,num);
			on_click_listener.onClick(vv);			
		}
	}
	
}
