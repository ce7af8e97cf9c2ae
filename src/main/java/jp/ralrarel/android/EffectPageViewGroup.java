/*
 * Builds a photo-effect editing page: a square preview with a touch overlay for the bokashi
 * circle, a row of six effect buttons, a slider bar with preset buttons on top of it, and OK and
 * cancel buttons. The six values live in effect_value, indexed like effect_name, effect_max and
 * effect_min; the slider, the presets and touch gestures write to it and to the bokashi fields,
 * then call adjustMainImage. That method runs GPUImage brightness, saturation, contrast and hue
 * filters, plus BitmapEffector.shadeBitmap when bokashi is non-zero, on the small preview. start
 * must run before anything else, and onChangeImage must run before any rendering, because it
 * snapshots the values for cancel and builds the preview and full-size bitmaps.
 */
package jp.ralrarel.android;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

/**
 * The inner view groups read and write this outer class's fields directly, so they are built
 * inside start, after the arrays and sizes they depend on are filled.
 */
public class EffectPageViewGroup extends PageViewGroup {
	ImageView effect_image_view;
	EffectViewGroup effect_view_group;
	EffectBarViewGroup effect_bar_view_group;
	EffectButtonViewGroup effect_button_view_group;
	int control_button_height, bar_area_height, effect_width, effect_height;
	/**
	 * Index 0 preset, 1 bokashi, 2 contrast, 3 shikiso, 4 meido, 5 saido, the same order as
	 * effect_name; index 4 feeds brightness, 5 saturation, 2 contrast and 3 hue in adjustImage.
	 */
	public double[] effect_value;
	/**
	 * Sets the overlay circle radius as (1 - size) * effect_width / 2, so 0 gives a circle
	 * touching the preview edges and larger values shrink it.
	 */
	public double effect_value_bokashi_size;
	/**
	 * Fractions of effect_width, so 0.5, 0.5 is the middle of the square preview.
	 */
	public double  bokashi_center_x, bokashi_center_y;
	/**
	 * orgImage is the copy capped at 1280 px for the final result, orgSmallImage the 400 px source
	 * for every preview render, and mainImage the latest filtered preview.
	 */
	Bitmap orgImage, orgSmallImage, mainImage;	
	/**
	 * Index of the chosen effect button; changeValue writes the slider result into effect_value at
	 * this index.
	 */
	int selected_button;
	String[] effect_name;
	double[] effect_max, effect_min;
	/**
	 * One map per preset button; every map needs all six keys, because the preset click handler
	 * unboxes each get and a missing key would throw.
	 */
	HashMap<String, Double> preset_map[];
	// 開いた時の値（キャンセルで戻す）
	double[] open_value;
	/**
	 * Filled only by onChangeImage, so cancel depends on an image having been set first.
	 */
	double open_bokashi_size, open_center_x, open_center_y;
	
	/**
	 * page is put in the page tag of every button this class creates, next to the kind tag that
	 * tells them apart.
	 */
	public EffectPageViewGroup(Context c, final Common co) {
		super(c, co);
		page = "effect";
		hasHeader = true;
		setBackgroundColor(Color.rgb(126, 93, 76));		
	}
	
	/**
	 * Order matters here: effect_name must exist before the button loop, effect_width before
	 * EffectViewGroup creates its views, and all three groups before the closing simulated click
	 * touches them.
	 */
	@Override
	public void start(){
		super.start();

		effect_name = new String[6];
		effect_name[0] = "preset";
		effect_name[1] = "bokashi";
		effect_name[2] = "contrast";
		effect_name[3] = "shikiso";
		effect_name[4] = "meido";
		effect_name[5] = "saido";

		// Slider range per index; the preset entry has min equal to max, so the slider always
		// yields 0 for it.
		effect_max = new double[6];
		effect_min = new double[6];

		effect_max[0] = 0;
		effect_min[0] = 0;
		
		effect_max[1] = 1;
		effect_min[1] = 0;

		effect_max[2] = 1.5;
		effect_min[2] = 0.8;

		effect_max[3] = 15;
		effect_min[3] = -15;

		effect_max[4] = 0.2;
		effect_min[4] = -0.2;

		effect_max[5] = 1.5;
		effect_min[5] = 0;

		effect_value = new double[6];
		// Five maps, matching the five preset buttons created by looping over preset_map.length.
		preset_map = new HashMap[5];

		for (int i = 0; i < preset_map.length; i++){
			preset_map[i] = new HashMap<String, Double>();
		}
		
		// Preset 0 holds the same values that reset sets.
		preset_map[0].put("bokashi", 0D);
		preset_map[0].put("bokashiSize", 0D);
		preset_map[0].put("contrast", 1D);
		preset_map[0].put("shikiso", 0D);
		preset_map[0].put("meido", 0D);
		preset_map[0].put("saido", 1D);

		preset_map[1].put("bokashi", 0D);
		preset_map[1].put("bokashiSize", 0D);
		preset_map[1].put("contrast", 1D);
		preset_map[1].put("shikiso", 0D);
		preset_map[1].put("meido", 0.12D);
		preset_map[1].put("saido", 1D);

		preset_map[2].put("bokashi", 0D);
		preset_map[2].put("bokashiSize", 0D);
		preset_map[2].put("contrast", 1.17D);
		preset_map[2].put("shikiso", 0D);
		preset_map[2].put("meido", 0.07D);
		preset_map[2].put("saido", 1.1D);
		
		preset_map[3].put("bokashi", 0D);
		preset_map[3].put("bokashiSize", 0D);
		preset_map[3].put("contrast", 1.24D);
		preset_map[3].put("shikiso", 0D);
		preset_map[3].put("meido", 0.13D);
		preset_map[3].put("saido", 1.19D);

		// Preset 4 is the only one with non-zero bokashi; its bokashiSize of 0.43 gives a circle
		// radius of 0.57 * effect_width / 2.
		preset_map[4].put("bokashi", 0.59D);
		preset_map[4].put("bokashiSize", 0.43D);
		preset_map[4].put("contrast", 1.1D);
		preset_map[4].put("shikiso", 0D);
		preset_map[4].put("meido", 0.07D);
		preset_map[4].put("saido", 1.1D);
				
		control_button_height = common.intQ(60);
		bar_area_height = common.intQ(50);
			
		// Preview side is the height left after the button row, slider bar and navigation row,
		// capped at EditWidth; for example 900 - 200 = 700, capped to 640 if EditWidth is 640.
		effect_width = common.EditHeight - control_button_height - bar_area_height - common.NaviHeight;
		if(effect_width > common.EditWidth)
			effect_width = common.EditWidth;

		effect_height = effect_width;

		effect_view_group = new EffectViewGroup(context);
		effect_view_group.start();
		// Fixed height with centred wrap-content width keeps the square preview in the middle of
		// the page.
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, effect_height);
		l.gravity = Gravity.CENTER_HORIZONTAL;
		effect_view_group.setLayoutParams(l);
		addView(effect_view_group);
		
		effect_button_view_group = new EffectButtonViewGroup(context);
		effect_button_view_group.start();
		addView(effect_button_view_group);
		
		effect_bar_view_group = new EffectBarViewGroup(context);
		effect_bar_view_group.start();
		addView(effect_bar_view_group);		

		// OK and cancel share the inherited on_click_listener and are told apart by their kind
		// tag; each takes half the screen width.
		LinearLayout llc = new LinearLayout(context);
		llc.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageButton ok_button = new ImageButton(context);

		ok_button.setImageResource(R.drawable.button_effect_ok);
		ok_button.setBackgroundColor(Color.TRANSPARENT);
		ok_button.setScaleType(ImageView.ScaleType.FIT_XY);
		ok_button.setOnClickListener(on_click_listener);
		ok_button.setTag(R.string.TAG_KEY_PAGE, page);
		ok_button.setTag(R.string.TAG_KEY_KIND, "ok");
		ok_button.setPadding(0,0,0,0);
		llc.addView(ok_button, common.ScreenWidth/2, common.NaviHeight);
		
		ImageButton cancel_button = new ImageButton(context);

		cancel_button.setImageResource(R.drawable.button_effect_cancel);
		cancel_button.setBackgroundColor(Color.TRANSPARENT);
		cancel_button.setScaleType(ImageView.ScaleType.FIT_XY);
		cancel_button.setOnClickListener(on_click_listener);
		cancel_button.setTag(R.string.TAG_KEY_PAGE, page);
		cancel_button.setTag(R.string.TAG_KEY_KIND, "cancel");
		cancel_button.setPadding(0,0,0,0);
		llc.addView(cancel_button, common.ScreenWidth/2, common.NaviHeight);

		addView(llc);

		reset();
		// Simulates a click on button 0 so the preset row shows and that button is highlighted
		// from the start.
		effect_button_view_group.button_click_listener.onClick(effect_button_view_group.button_effect[0]);
	}
	
	/**
	 * With bokashi at 0, adjustImage skips shadeBitmap. Neither the snapshot nor the preview is
	 * touched here.
	 */
	public void reset(){
		effect_value[0] = 0;
		effect_value[1] = 0;
		effect_value[2] = 1;
		effect_value[3] = 0;
		effect_value[4] = 0;
		effect_value[5] = 1;
		
		effect_value_bokashi_size = 0;
		
		bokashi_center_x = 0.5;
		bokashi_center_y = 0.5;
	}

	/**
	 * Restores the snapshot taken in onChangeImage but does not re-render the preview itself.
	 */
	public void cancel(){
		effect_value = open_value;
		effect_value_bokashi_size = open_bokashi_size;
		bokashi_center_x = open_center_x;
		bokashi_center_y = open_center_y;
	}

	/**
	 * Example: a 3000x2000 input gives a 400x266 preview and a 1280x853 file size. A 1000x1500
	 * input gives 266x400 and 853x1280. Integer division truncates.
	 */
	public void onChangeImage(Bitmap bitmap){
		open_value = effect_value.clone();
		open_bokashi_size = effect_value_bokashi_size;
		open_center_x = bokashi_center_x;
		open_center_y = bokashi_center_y;
		
		int photo_width_screen;
		int photo_height_screen;
		int photo_width_file;
		int photo_height_file;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// preview is 400px on the long side, saved file at most 1280px
		if(w > h){
			photo_width_screen = 400;
			photo_height_screen = h * 400 / w;
			photo_width_file = 1280;
			photo_height_file = h * 1280 / w;
		}else{
			photo_width_screen = w * 400 / h;
			photo_height_screen = 400;
			photo_width_file = w * 1280 / h;
			photo_height_file = 1280;			
		}

		if(w > photo_width_file)
			orgImage = Bitmap.createScaledBitmap(bitmap, photo_width_file, photo_height_file, false);
		else
			orgImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		
		// Scaled from orgImage rather than the input, so the preview matches what
		// getAdjustMainImage will process.
		orgSmallImage = Bitmap.createScaledBitmap(orgImage, photo_width_screen, photo_height_screen, false);

		adjustMainImage();
		// Re-selects button 0 for every new image, so the preset row is showing again.
		effect_button_view_group.button_click_listener.onClick(effect_button_view_group.button_effect[0]);
	}
	
	/**
	 * Called after each slider release, preset tap and overlay touch release; needs onChangeImage
	 * to have set orgSmallImage and EffectViewGroup.start to have set effect_image_view.
	 */
	public void adjustMainImage(){
		mainImage = adjustImage(orgSmallImage);
		effect_image_view.setImageBitmap(mainImage);
	}
	
	/**
	 * Runs the same pipeline on the larger copy and returns a new bitmap without touching
	 * mainImage.
	 */
	public Bitmap getAdjustMainImage(){
		return adjustImage(orgImage);
	}
	
	public Bitmap adjustImage(Bitmap inpBmp){
		Bitmap outBmp = null;
	
		// blur strength scaled relative to the 400px preview size
		double bokashi_ritsu;
		// Long side over 400, for example 3.2 for a 1280 px image and 1.0 for the preview, so the
		// integer strength below grows with image size.
		if(inpBmp.getWidth() > inpBmp.getHeight())
			bokashi_ritsu = inpBmp.getWidth() / 400.0;
		else
			bokashi_ritsu = inpBmp.getHeight() / 400.0;
			
		// The group applies brightness, saturation, contrast and hue in this list order.
		List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
		filters.add(new GPUImageBrightnessFilter((float)effect_value[4]));
		filters.add(new GPUImageSaturationFilter((float)effect_value[5]));
		filters.add(new GPUImageContrastFilter((float)effect_value[2]));
		filters.add(new GPUImageHueFilter((float)effect_value[3]));

		GPUImage gpuImage = new GPUImage(context);
		gpuImage.setImage(inpBmp);
		gpuImage.setFilter(new GPUImageFilterGroup(filters));
		// For example, a value of 0.59 gives int(5.9) = 5 on the preview and int(18.88) = 18 at
		// 1280 px; values below 0.1 truncate to 0 on the preview and skip shading.
		int bokashi = (int) (10 * effect_value[1] * bokashi_ritsu);
		
		if(bokashi == 0){
			outBmp = gpuImage.getBitmapWithFilterApplied();
		}else{
			// The two bounds are 1 - size minus and plus 0.1, around the same quantity that sets
			// the overlay radius; size 0.43 gives 0.47 and 0.67.
			outBmp = BitmapEffector.shadeBitmap(gpuImage.getBitmapWithFilterApplied(), bokashi_center_x, bokashi_center_y, 1 - effect_value_bokashi_size - 0.1, 1 - effect_value_bokashi_size + 0.1, 10, bokashi);
		}
		
		return outBmp;
	}
	
	/**
	 * Moves the bar from 300 px below up into place over 200 ms; each button click restarts it.
	 */
	private void slideIn(final ViewGroup layout) {

		ObjectAnimator animator = ObjectAnimator.ofFloat(layout,
				"translationY", new float[]{300f, 0f});
		animator.setDuration(200);
		animator.start();

	}
	
	/**
	 * Shared by all six effect buttons, and also called directly with button 0 from start and
	 * onChangeImage.
	 */
	class ButtonClickListener implements View.OnClickListener {
		
		public void onClick(View v) {
			// The kind tag holds the button index as a string, "0" to "5".
			selected_button = Integer.valueOf((String) v.getTag(R.string.TAG_KEY_KIND));
			
			for(int i = 0; i < effect_name.length; i++){				
				effect_button_view_group.button_effect[i].setAlpha(127);
			}

			// All buttons are dimmed and the preset row hidden first, then only the chosen button
			// and, for index 0, the row are restored.
			effect_bar_view_group.effect_preset_view_group.setVisibility(View.INVISIBLE);

			effect_button_view_group.button_effect[selected_button].setAlpha(255);
			
			if(selected_button == 0){
				effect_bar_view_group.effect_preset_view_group.setVisibility(View.VISIBLE);
			}
			
			// Max and min must be set before setValue, which uses them to place the thumb.
			effect_bar_view_group.setMaxValue(effect_max[selected_button]);
			effect_bar_view_group.setMinValue(effect_min[selected_button]);
			effect_bar_view_group.setValue(effect_value[selected_button]);
			slideIn(effect_bar_view_group);

			if(selected_button == 1)
				effect_view_group.bokashi_circle_view.setVisibility(View.VISIBLE);
			else
				effect_view_group.bokashi_circle_view.setVisibility(View.INVISIBLE);	
			
			// Maps the button index to the logged kind, swapping 2 with 3 and 4 with 5; the log is
			// written only when selectedTemp is positive.
			int log_button_kind;
			switch(selected_button){
			case 0:
				log_button_kind = 0;
				break;
			case 1:
				log_button_kind = 1;
				break;
			case 2:
				log_button_kind = 3;
				break;
			case 3:
				log_button_kind = 2;
				break;
			case 4:
				log_button_kind = 5;
				break;
			case 5:
				log_button_kind = 4;
				break;
			default:
				log_button_kind = 0;
				break;
			}
			
			if(common.selectedTemp > 0)
				common.write_log(24, common.selectedTemp, log_button_kind);

		};
	}

	/**
	 * Stacks the image and the circle overlay at the same size; the overlay is added last, so it
	 * sits on top and receives the touches.
	 */
	public class EffectViewGroup extends FrameLayout {
		BokashiCircleView bokashi_circle_view;

		public EffectViewGroup(Context c) {
			super(c);
		}

		public void start() {
			setBackgroundColor(Color.BLACK);

			// Assigns the outer class's field, which adjustMainImage relies on.
			effect_image_view = new ImageView(context);
			effect_image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(effect_image_view, effect_width, effect_height);
						
			bokashi_circle_view = new BokashiCircleView(context);
			addView(bokashi_circle_view, effect_width, effect_height);
		}
		/**
		 * circle_flag shows the outer ring only while a touch is in progress; the crosshair is
		 * always drawn.
		 */
		public class BokashiCircleView extends View {
			boolean circle_flag;
			int move_count;
			
			public BokashiCircleView(Context c) {
				super(c);
			}

			public void start() {
				move_count = 0;
				circle_flag = false;
			}
			@Override
			public void onDraw(Canvas canvas) {

				Paint paint = new Paint();
				
				// Both axes scale by effect_width because the preview is square.
				int center_x = (int) (bokashi_center_x * effect_width);
				int center_y = (int) (bokashi_center_y * effect_width);
				// For example, size 0.43 on a 600 px preview gives a radius of 0.57 * 300 = 171.
				float r = (int) ((1 - effect_value_bokashi_size) * effect_width / 2);
				
				// Drawing white at 3 px, then black at 1 px on top, keeps the ring visible on both
				// light and dark areas.
				if(circle_flag){
					paint.setColor(Color.WHITE);
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(3);
					canvas.drawCircle(center_x, center_y, r, paint);
					
					paint.setColor(Color.BLACK);
					paint.setStrokeWidth(1);
					canvas.drawCircle(center_x, center_y, r, paint);
				}
				
				// Crosshair half-length is 4% of the width and its small circle's radius 2.5%, for
				// example 24 and 15 on 600 px.
				int pl = (int) (effect_width * 0.04);
				int pr = (int) (effect_width * 0.025);
				
				paint.setColor(Color.WHITE);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				canvas.drawCircle(center_x, center_y, pr, paint);
				canvas.drawLine(center_x, center_y - pl, center_x, center_y + pl, paint);
				canvas.drawLine(center_x - pl, center_y, center_x + pl, center_y, paint);
				
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(1);
				canvas.drawCircle(center_x, center_y, pr, paint);
				canvas.drawLine(center_x, center_y - pl, center_x, center_y + pl, paint);
				canvas.drawLine(center_x - pl, center_y, center_x + pl, center_y, paint);				
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent e) {
				int finger = e.getPointerCount();
				Point[] location = new Point[2];

				location[0] = new Point();
				location[0].x = (int) e.getX();
				location[0].y = (int) e.getY();

				// The second pointer is read only when one exists, so location[1] stays null for
				// single touches.
				if(finger > 1){
					location[1] = new Point();
					location[1].x = (int) e.getX(1);
					location[1].y = (int) e.getY(1);
				}			

				// Two fingers set the centre to their midpoint and the size from their distance;
				// fingers 300 apart on 600 px give size 0.5 and a 150 px radius, so the circle
				// passes through both fingers.
				if(finger == 2){
					bokashi_center_x = ((location[1].x + location[0].x) * 1D / 2) / effect_width;
					bokashi_center_y = ((location[1].y + location[0].y) * 1D / 2) / effect_width;
					effect_value_bokashi_size = 1 - Math.sqrt(Math.pow((location[1].x - location[0].x), 2D) + Math.pow((location[1].y - location[0].y), 2D)) / effect_width;
					invalidate();
				}else{
					// A single finger drags the centre only after more than five move events, so a
					// tap or small jitter does not move the circle.
					if(move_count > 5){
						bokashi_center_x = location[0].x * 1D / effect_width;
						bokashi_center_y = location[0].y * 1D / effect_width;
						invalidate();
					}
				}					 

				switch (e.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					circle_flag = true;
					break;
					
				case MotionEvent.ACTION_MOVE:
					circle_flag = true;
					if(finger == 1)
						move_count++;
					break;
				// Filtering runs only on release, not on every move; the move counter resets here.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					circle_flag = false;
					move_count = 0;
					adjustMainImage();
					break;
				}

				// Returning true keeps the following events of the gesture coming to this view.
				return true;
			}
		}
	}

	/**
	 * Slider whose thumb position x is kept between the two bounds and mapped linearly to the
	 * range set by setMinValue and setMaxValue.
	 */
	public class EffectBarViewGroup extends FrameLayout {
		double value, max_value, min_value;
		int tsumami_min_x = common.intQ(10);
		int tsumami_max_x = common.intQ(287);
		int x, y;
		TsumamiView tsumami_v;
		public EffectPresetViewGroup effect_preset_view_group;

		public EffectBarViewGroup(Context c) {
			super(c);
		}

		public void start() {
			LayoutParams ll = new LayoutParams(common.ScreenWidth, bar_area_height);
			setLayoutParams(ll);

			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.slider_back);

			ImageView iv = new ImageView(context);
			iv.setImageBitmap(bmp);
			iv.setPadding(common.intQ(10), common.intQ(10), common.intQ(10), 0);
			addView(iv, common.intQ(320), common.intQ(40));

			tsumami_v = new TsumamiView(context);
			tsumami_v.start();
			tsumami_v.setPadding(common.intQ(10), common.intQ(10), common.intQ(10), 0);
			addView(tsumami_v, common.intQ(320), common.intQ(40));

			effect_preset_view_group = new EffectPresetViewGroup(context);
			effect_preset_view_group.start();

			addView(effect_preset_view_group);
		}

		public void setValue(double v) {
			value = v;
			// Example with bounds 10 and 287 and contrast range 0.8 to 1.5: a value of 1 gives
			// 0.2/0.7 * 277 + 10, about 89.
			x = (int) (1D * (value - min_value) / (max_value - min_value) * (tsumami_max_x - tsumami_min_x) + tsumami_min_x);
			tsumami_v.invalidate();			
		}

		public void setMaxValue(double v) {
			max_value = v;
		}
		
		public void setMinValue(double v) {
			min_value = v;
		}
		
		public void changeValue() {
			// Inverse of setValue: x at the upper bound gives max_value. The result goes straight
			// into effect_value for the selected button, followed by a re-render.
			value = 1D * (x - tsumami_min_x) / (tsumami_max_x - tsumami_min_x) * (max_value - min_value) + min_value;
			effect_value[selected_button] = value;
			adjustMainImage();
		}

		public class TsumamiView extends View {
			public TsumamiView(Context c) {
				super(c);
			}

			public void start() {
				// The thumb starts at the left bound with a fixed vertical offset.
				x = tsumami_min_x;
				y = common.intQ(15);
			}

			@Override
			public void onDraw(Canvas canvas) {

				Paint paint = new Paint();
				Matrix matrix = new Matrix();
				// The thumb bitmap is decoded on each draw and scaled so its width is intQ(20),
				// then placed at x, y.
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.slider_tsumami);
				double sc = 1D * common.intQ(20) / bmp.getWidth();
				matrix.postScale((float) (sc), (float) (sc));
				matrix.postTranslate(x, y);
				canvas.drawBitmap(bmp, matrix, paint);
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {

				switch (e.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
					
				case MotionEvent.ACTION_MOVE:
					// Move only repositions and clamps the thumb; the value is committed on
					// release through changeValue.
					x = (int) e.getX();
					if (x < tsumami_min_x)
						x = tsumami_min_x;
					if (x > tsumami_max_x)
						x = tsumami_max_x;
					invalidate();
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:					
					changeValue();
					break;
				}
				
				return true;
			}
		}

		/**
		 * Lies over the slider in the same FrameLayout and is visible only while button 0 is
		 * selected.
		 */
		public class EffectPresetViewGroup extends LinearLayout {
			public EffectPresetViewGroup(Context c) {
				super(c);
			}

			public void start() {
				setBackgroundColor(Color.rgb(126, 93, 76));

				ImageButton [] preset = new ImageButton[5];
				int preset_button_padding = 16;int preset_button_top = 2;
				
				for(int i = 0; i < preset_map.length; i++){
					preset[i] = new ImageButton(context);
					preset[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the preset index from the selected tag, copies every value
							// from that map, resets the centre to the middle and effect_value[0]
							// to 0, then re-renders.
							int q = Integer.valueOf((String) v.getTag(R.string.TAG_KEY_SELECTED));
							effect_value[0] = 0;
							effect_value[1] = preset_map[q].get("bokashi");
							effect_value[2] = preset_map[q].get("contrast");
							effect_value[3] = preset_map[q].get("shikiso");
							effect_value[4] = preset_map[q].get("meido");
							effect_value[5] = preset_map[q].get("saido");
							effect_value_bokashi_size = preset_map[q].get("bokashiSize");

							bokashi_center_x = 0.5;
							bokashi_center_y = 0.5;

							adjustMainImage();
						}
					});

					// Drawables are looked up by name, preset_0 to preset_4.
					int resId = getResources().getIdentifier("preset_" + i, "drawable", context.getPackageName());
					preset[i].setImageResource(resId);
					preset[i].setBackgroundColor(Color.TRANSPARENT);
					preset[i].setScaleType(ImageView.ScaleType.FIT_XY);
					preset[i].setPadding(common.intQ(preset_button_padding), common.intQ(preset_button_top), 0, 0);
					preset[i].setTag(R.string.TAG_KEY_PAGE, page);
					preset[i].setTag(R.string.TAG_KEY_KIND, "preset");
					preset[i].setTag(R.string.TAG_KEY_SELECTED, "" + i);
					addView(preset[i], common.intQ(61), common.intQ(47));
				}
			}
		}
	}

	/**
	 * Six buttons, each tagged with its index as its kind and dimmed to alpha 127 until selected;
	 * the drawable name combines effect_name with common.lang.
	 */
	public class EffectButtonViewGroup extends LinearLayout {
		public ButtonClickListener button_click_listener;
		public ImageButton[] button_effect;

		public EffectButtonViewGroup(Context c) {
			super(c);
		}

		public void start() {
			LayoutParams ll = new LayoutParams(common.ScreenWidth, control_button_height);
			setLayoutParams(ll);
			setOrientation(LinearLayout.HORIZONTAL);

			button_click_listener = new ButtonClickListener();
			int control_button_padding = 9;int control_button_top = 5;
			// Sized to six to match effect_name, which the loop below walks.
			button_effect = new ImageButton[6];

			for(int i = 0; i < effect_name.length; i++){
				button_effect[i] = new ImageButton(context);
				button_effect[i].setOnClickListener(button_click_listener);
				int resId = getResources().getIdentifier("button_" + effect_name[i] + "_" + common.lang, "drawable", context.getPackageName());
				button_effect[i].setImageResource(resId);
				button_effect[i].setBackgroundColor(Color.TRANSPARENT);
				button_effect[i].setScaleType(ImageView.ScaleType.FIT_XY);
				button_effect[i].setPadding(common.intQ(control_button_padding), common.intQ(control_button_top), 0, 0);
				button_effect[i].setTag(R.string.TAG_KEY_PAGE, page);
				button_effect[i].setTag(R.string.TAG_KEY_KIND, "" + i);
				button_effect[i].setAlpha(127);
				addView(button_effect[i], common.intQ(52), common.intQ(58));	
	        }
		}
	}
}
