package jp.ralrarel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Runs MainActivity as a user would, against the shop API replacement started in this process.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	ShopApiServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void startServer() throws Exception {
		// ABOUT_SHOWN skips the first-run about page, so the launch lands on the top page. The
		// server's base is stored under SERVER before the activity starts.
		server = new ShopApiServer(new File("stubs/server-data.json"), 0);
		prefs().edit().putString("SERVER", server.base()).putBoolean("ABOUT_SHOWN", true).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ralrarel", Context.MODE_PRIVATE);
	}

	// launches the app and waits for the first sync to fill the template list
	MainActivity launch() throws Exception {
		// setup() drives the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The first sync runs on background threads, so readiness is checked by rows in master_db,
		// not by the looper alone.
		waitFor(() -> count(activity.common.master_db, "select * from t_temp") > 0);
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// idles the main looper until the condition holds (background tasks finish on their own threads)
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 tries about 20 ms apart. The final check asserts, so a timeout fails with
		// "timed out".
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out", done.call());
	}

	static int count(android.database.sqlite.SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	// the first view under root tagged with this page and kind (and selected, when given)
	static View find(View root, String page, String kind, String selected) {
		// A null kind or selected matches any value. The search is depth first and returns the
		// first match in child order.
		if (page.equals(root.getTag(R.string.TAG_KEY_PAGE)) && (kind == null || kind.equals(root.getTag(R.string.TAG_KEY_KIND)))
				&& (selected == null || selected.equals(root.getTag(R.string.TAG_KEY_SELECTED)))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				View v = find(((ViewGroup)root).getChildAt(i), page, kind, selected);
				if (v != null) return v;
			}
		}
		return null;
	}

	void click(String page, String kind) {
		click(page, kind, null);
	}

	void click(String page, String kind, String selected) {
		View v = find(activity.root, page, kind, selected);
		assertTrue("no view " + page + "/" + kind + "/" + selected, v != null);
		// Idles after the click so work posted to the main looper runs before the caller checks
		// anything.
		v.performClick();
		idle();
	}

	// the view of the list item tagged with this id (the row is made by the list's own adapter)
	static View listItem(android.widget.ListView lv, String page, String kind, String id) {
		for (int pos = 0; pos < lv.getAdapter().getCount(); pos++) {
			// Rows are built through the adapter directly, so an item need not be laid out on
			// screen.
			View v = find(lv.getAdapter().getView(pos, null, lv), page, kind, id);
			if (v != null) return v;
		}
		return null;
	}

	// taps a template in the top list and waits for its image
	void openTemplate(String id) throws Exception {
		listItem(activity.top_page.top_view.top_temp_list.lv, "temp", "item", id).performClick();
		// The file is written before the task posts its result. The short pause and idle let that
		// result reach the UI.
		waitFor(() -> activity.getFileStreamPath("temp_" + id + "_temp.png").exists());
		Thread.sleep(200);
		idle();
	}

	// picks a picture in the album (another app hands back a file)
	void pickPhoto(int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(activity.getCacheDir(), "album.jpg");
		FileOutputStream out = new FileOutputStream(f);
		// JPEG at quality 95, so decoded pixels may differ slightly from the given colour.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		click("edit", "photo");
		click("edit", "album");
		android.content.Intent pick = shadowOf(activity).getNextStartedActivity();
		// Answered with a file: URI, so onActivityResult also takes the path that reads EXIF.
		shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(f)));
		idle();
	}

	static android.app.AlertDialog dialog() {
		return (android.app.AlertDialog)org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	static Bitmap render(View v, File png) throws Exception {
		// The view must already have a nonzero size; createBitmap rejects a zero width or height.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
		v.layout(0, 0, v.getWidth(), v.getHeight());
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		if (png != null) {
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		return b;
	}
}
