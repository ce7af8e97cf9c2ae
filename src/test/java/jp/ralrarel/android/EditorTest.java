/*
 * Exercises the editing page once a template is open: its image and texts, the text dialog, photo
 * placement gestures, the effect page and the prompt on leaving. Tests go through openTemplate and
 * pickPhoto, then hand MotionEvents straight to the photo view and read the edit page's own
 * fields, such as inMode, temp_map, PHOTO_main_image_center, PHOTO_main_image_scale and
 * PHOTO_main_image_kakudo. Single-touch positions pass through Common's floatQ and intQ, so the
 * expected values are written in app units and hold at any screen width.
 */
package jp.ralrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

// the editor with its template, texts, photo, effects, and leaving it
public class EditorTest extends AppTestBase {

	@Test
	public void freeTemplateOpensWithItsImageTextsAndFirstTutorial() throws Exception {
		launch();
		// Free template 4 opens with the bottom navigation hidden, a 640-wide template image, its
		// default title and qtxt1 texts, and the tutorial overlay, which a tap hides.
		openTemplate("4");
		EditPageViewGroup edit = activity.edit_page;
		assertEquals(edit, activity.current_page);
		assertEquals(View.GONE, activity.navi.getVisibility());
		Bitmap temp = ((BitmapDrawable)edit.image_view_temp.getDrawable()).getBitmap();
		assertEquals(640, temp.getWidth());
		assertEquals("本日のおすすめ", edit.temp_map.get("title_text"));
		assertEquals("季節の御膳", edit.temp_map.get("qtxt1_text"));
		assertEquals(View.VISIBLE, activity.tutorial_iv.getVisibility());
		activity.tutorial_iv.performClick();
		assertEquals(View.GONE, activity.tutorial_iv.getVisibility());
		// The root is laid out to the screen size before render so the written screenshot holds
		// the full editor and not a zero-sized view.
		activity.root.layout(0, 0, activity.common.ScreenWidth, activity.common.ScreenHeight);
		render(activity.root, new File("target/screens/edit.png"));

		// the tutorial shows only the first time
		click("edit", "back");
		// The overlay stays hidden on a second template in the same run, so it shows only once.
		openTemplate("1");
		assertEquals(View.GONE, activity.tutorial_iv.getVisibility());
	}

	@Test
	public void textDialogEditsEnabledBoxesAndPriceCodesToggleModes() throws Exception {
		launch();
		openTemplate("4");
		click("edit", "text");
		EditPageViewGroup.TextInputViewGroup input = (EditPageViewGroup.TextInputViewGroup)shadowOf(dialog()).getView();
		// Template 4 enables the qtxt1 box, so its field is attached to the dialog's layout.
		assertTrue(input.qtxt1EditView.getParent() != null);
		input.titleEditView.setText("冬の鍋");
		// The positive button copies the fields into temp_map and marks the design edited.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("冬の鍋", activity.edit_page.temp_map.get("title_text"));
		assertTrue(activity.edit_page.isEdited);

		click("edit", "text");
		((EditPageViewGroup.TextInputViewGroup)shadowOf(dialog()).getView()).priceEditView.setText("YOUR_ADMIN_MODE_CODE");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.common.admin_mode);
		assertTrue(prefs().getBoolean("ADMIN_MODE", false));
		assertEquals("", activity.edit_page.temp_map.get("price_text"));

		click("edit", "text");
		((EditPageViewGroup.TextInputViewGroup)shadowOf(dialog()).getView()).priceEditView.setText("YOUR_RED_MODE_CODE");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.common.red_mode);
	}

	@Test
	public void templateWithoutTextBoxesSaysSo() throws Exception {
		launch();
		// Turning off title, price and description for template 1 in the master database leaves it
		// with no text box to edit.
		activity.common.master_db.execSQL("update t_temp set title_enabled=0, price_enabled=0, desc_enabled=0 where temp_id=1");
		openTemplate("1");
		android.app.AlertDialog before = dialog();
		click("edit", "text");
		assertEquals("このテンプレートには文字を入れられません", toast());
		// The same dialog object as before the click proves that the text button showed only the
		// toast and opened no dialog.
		assertTrue(dialog() == before);
	}

	@Test
	public void photoFromAlbumAndCameraIsPlacedMovedAndZoomed() throws Exception {
		launch();
		openTemplate("1");
		EditPageViewGroup edit = activity.edit_page;
		Common c = activity.common; // touches are placed in the app's 320-wide units
		// a tap on the template's transparent window enters photo mode; one on its frame does not
		edit.edit_view_group.photo_view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c.floatQ(160), c.floatQ(20), 0));
		assertEquals("normal", edit.inMode);
		edit.edit_view_group.photo_view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c.floatQ(160), c.floatQ(226), 0));
		assertEquals("photo", edit.inMode);
		assertEquals(View.VISIBLE, edit.header_view.hbvi.getVisibility());
		click("edit", "ok");
		assertEquals("normal", edit.inMode);

		// A 400 by 300 photo is placed centred at x 160 and counts as an edit.
		pickPhoto(400, 300, Color.BLUE);
		assertEquals(400, edit.user_image.getWidth());
		assertTrue(edit.isEdited);
		assertEquals(c.intQ(160), edit.PHOTO_main_image_center.x);

		EditPageViewGroup.PhotoView pv = edit.edit_view_group.photo_view;
		// Down at (100, 100), a move at the same point, then a move to (130, 110) shifts the
		// centre by the finger's 30 units, from 160 to 190.
		pv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c.floatQ(100), c.floatQ(100), 0));
		pv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, c.floatQ(100), c.floatQ(100), 0));
		pv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, c.floatQ(130), c.floatQ(110), 0));
		assertEquals(c.intQ(190), edit.PHOTO_main_image_center.x);
		double scale = edit.PHOTO_main_image_scale;
		// The fingers move from 100 apart to 200 apart, so the scale doubles.
		pv.onTouchEvent(twoFingers(100, 200, 200, 200));
		pv.onTouchEvent(twoFingers(50, 200, 250, 200));
		assertEquals(scale * 2, edit.PHOTO_main_image_scale, 0.01);
		// The line between the fingers turns from horizontal to vertical, giving an angle of π/2.
		pv.onTouchEvent(twoFingers(150, 100, 150, 300));
		assertEquals(Math.PI / 2, edit.PHOTO_main_image_kakudo, 0.01);

		// The camera intent names an output file; the test writes a 300 by 400 JPEG there and
		// returns RESULT_OK, after which the photo is loaded at width 300 and its EXIF data is
		// read.
		click("edit", "camera");
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File out = new File(((Uri)capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap shot = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		FileOutputStream fos = new FileOutputStream(out);
		shot.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
		shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);
		idle();
		assertEquals(300, edit.user_image.getWidth());
		assertNotNull(activity.common.userPhotoExifInterface);
	}

	/**
	 * Builds a two-pointer MOVE with pointer ids 0 and 1; raw coordinates are enough here because
	 * only the ratio of distances and the angle between fingers are checked.
	 */
	static MotionEvent twoFingers(float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void effectsAdjustThePhotoOnOkAndLeaveItOnCancel() throws Exception {
		launch();
		openTemplate("1");
		pickPhoto(200, 100, Color.rgb(128, 128, 128));
		click("edit", "effect");
		assertEquals(activity.effect_page, activity.current_page);
		// The effect page's working copy of a 200 by 100 photo is 400 wide.
		assertEquals(400, activity.effect_page.orgSmallImage.getWidth());
		click("effect", "preset", "1"); // brightness +0.12
		click("effect", "ok");
		EditPageViewGroup edit = activity.edit_page;
		assertEquals(edit, activity.current_page);
		// On ok the brightened pixels go into user_image while user_image_org keeps the grey 128
		// it started with, within 3.
		assertTrue(edit.hasOrgPhoto);
		int bright = Color.red(edit.user_image.getPixel(50, 50));
		assertTrue("brighter: " + bright, bright > 150);
		assertEquals(128, Color.red(edit.user_image_org.getPixel(50, 50)), 3);

		click("edit", "effect");
		click("effect", "preset", "0");
		// Cancel leaves the photo as it was and puts the effect values back, so brightness at
		// index 4 is again the 0.12 from preset 1, not preset 0's value.
		click("effect", "cancel");
		assertEquals(bright, Color.red(edit.user_image.getPixel(50, 50)));
		assertEquals(0.12, activity.effect_page.effect_value[4], 0.001); // cancel puts back the values

		// a new photo starts un-adjusted; the saturation slider: drag the knob to the left end makes the photo grey
		pickPhoto(200, 100, Color.rgb(200, 40, 40));
		// Picking a photo resets brightness at index 4 to 0.
		assertEquals(0, activity.effect_page.effect_value[4], 0.001);
		click("edit", "effect");
		// Button 5 selects saturation; moving the knob to x 0 and releasing it sets the value to
		// 0, so red and green come out equal within 3.
		activity.effect_page.effect_button_view_group.button_effect[5].performClick();
		EffectPageViewGroup.EffectBarViewGroup.TsumamiView knob = activity.effect_page.effect_bar_view_group.tsumami_v;
		knob.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0));
		knob.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 10, 0));
		assertEquals(0, activity.effect_page.effect_value[5], 0.001);
		click("effect", "ok");
		int p = edit.user_image.getPixel(50, 50);
		assertEquals(Color.red(p), Color.green(p), 3);

		// a template opened after an adjusted design starts un-adjusted, with no original photo
		activity.onBackPressed();
		// The editback popup shows because the design was edited; after ok, template 3 starts with
		// no original photo and saturation back at 1.
		click("popup_editback", "ok");
		openTemplate("3");
		assertFalse(edit.hasOrgPhoto);
		assertEquals(1, activity.effect_page.effect_value[5], 0.001);
	}

	@Test
	public void leavingWithUnsavedEditsAsksFirst() throws Exception {
		launch();
		openTemplate("1");
		// With nothing changed, back goes straight to the top page without a popup.
		click("edit", "back");
		assertEquals(activity.top_page, activity.current_page);

		openTemplate("1");
		click("edit", "effect"); // an applied effect is an edit too
		click("effect", "ok");
		click("edit", "back");
		assertTrue(activity.popup instanceof PopupEditBack);
		// Cancel closes the popup and keeps the editor; the system back key raises the same popup,
		// and its ok leaves for the top page.
		click("popup_editback", "cancel");
		assertNull(activity.popup);
		assertEquals(activity.edit_page, activity.current_page);
		activity.onBackPressed();
		click("popup_editback", "ok");
		assertEquals(activity.top_page, activity.current_page);
	}
}
