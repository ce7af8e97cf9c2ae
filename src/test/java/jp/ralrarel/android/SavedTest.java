/*
 * Covers what happens to a finished design: saving it to t_saved with its files, reopening and
 * deleting it, exporting it as a picture, handing a JPEG to mail and chat apps, printing, and the
 * two uploads to the test server. openWithPhoto gives each test template 1 with a 300 by 200 green
 * photo, and share goes through the share popup, so most tests differ only in the popup row they
 * pick. Upload checks read server.uploads, the form fields the test server recorded, in the order
 * the uploads arrived.
 */
package jp.ralrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.Map;

import org.junit.Test;

// save, delete, picture, mail and SNS, print, pouch order, publish
public class SavedTest extends AppTestBase {

	/**
	 * Opens template 1, places a 300 by 200 green photo and confirms with the editor's ok.
	 */
	void openWithPhoto() throws Exception {
		launch();
		openTemplate("1");
		pickPhoto(300, 200, Color.GREEN);
		click("edit", "ok");
	}

	/**
	 * Opens the share popup and clicks the row named kind, such as "save", "del", "image", "mail"
	 * or "line".
	 */
	void share(String kind) {
		click("edit", "share");
		click("popup_share", kind);
	}

	/**
	 * Reads the title of the first t_saved row only; tests call it when exactly one design is
	 * saved.
	 */
	String savedTitle() {
		Cursor c = activity.common.user_db.rawQuery("select saved_title_text from t_saved", null);
		c.moveToNext();
		return c.getString(0);
	}

	@Test
	public void saveInsertsThenUpdatesAndReopensTheDesign() throws Exception {
		openWithPhoto();
		activity.edit_page.temp_map.put("title_text", "春のランチ");
		click("edit", "photo");
		click("edit", "effect");
		click("effect", "preset", "2");
		click("effect", "ok");
		// The chained assignment stores 140 both in the photo centre and in x, so the reopened
		// design can be checked against the same value.
		int x = activity.edit_page.PHOTO_main_image_center.x = 140;
		share("save");
		assertEquals("保存しました", toast());
		// The first save inserts saved_id 1 for template 1 and writes a thumbnail, the template
		// image and the photo JPEG.
		assertEquals(1, count(activity.common.user_db, "select * from t_saved where saved_id=1 and temp_id=1"));
		for (String f : new String[]{"save_1_thumb.png", "save_1_temp.png", "save_1_photo.jpeg"}) {
			assertTrue(f, activity.getFileStreamPath(f).length() > 0);
		}
		// A save clears the edited flag, so leaving afterwards does not prompt.
		assertFalse(activity.edit_page.isEdited);

		activity.edit_page.temp_map.put("title_text", "夏のランチ");
		share("save");
		// A second save of the same design updates its row: still one row, now with the new title.
		assertEquals(1, count(activity.common.user_db, "select * from t_saved"));
		assertEquals("夏のランチ", savedTitle());

		click("edit", "back");
		click("navi", "saved");
		assertEquals(activity.load_page, activity.current_page);
		assertEquals("[1]", activity.load_page.obj_id_ar.toString());
		listItem(activity.load_page.lv, "load", "item", "1").performClick();
		idle();
		assertEquals(activity.edit_page, activity.current_page);
		assertEquals("夏のランチ", activity.edit_page.temp_map.get("title_text"));
		assertEquals(x, activity.edit_page.PHOTO_main_image_center.x);
		// Reopening restores the title, the photo centre, effect value 2 at 1.17 from preset 2,
		// the 300-wide photo and selectedSaved 1.
		assertEquals(1.17, activity.edit_page.epvg.effect_value[2], 0.001);
		assertEquals(300, activity.edit_page.user_image.getWidth());
		assertEquals(1, activity.common.selectedSaved);

		// a new photo saved in its place drops the old photo's original
		assertTrue(activity.edit_page.hasOrgPhoto);
		pickPhoto(200, 300, Color.BLUE);
		click("edit", "ok");
		share("save");
		assertFalse(activity.getFileStreamPath("save_1_photo_org.jpeg").exists());
	}

	@Test
	public void deleteRemovesTheSavedDesign() throws Exception {
		openWithPhoto();
		share("save");
		share("del");
		// Delete asks first; the positive button removes the row and its thumbnail, then shows the
		// saved list with its empty-state image.
		assertEquals("保存したデザインを削除しますか？", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("削除しました", toast());
		assertEquals(0, count(activity.common.user_db, "select * from t_saved"));
		assertFalse(activity.getFileStreamPath("save_1_thumb.png").exists());
		assertEquals(activity.load_page, activity.current_page);
		assertEquals(View.VISIBLE, activity.load_page.no_data_iv.getVisibility());
	}

	@Test
	public void saveAsPictureWritesToPicturesFolder() throws Exception {
		openWithPhoto();
		share("image");
		assertEquals("画像を保存しました", toast());
		// The picture export goes into a ralrarel folder under the public Pictures directory as
		// one 1280-wide PNG, and its path is handed to the media scanner.
		File[] files = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "ralrarel").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".png"));
		assertEquals(1280, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
		assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));

		// a landscape design comes out wide
		activity.onBackPressed();
		click("popup_editback", "ok");
		openTemplate("3");
		pickPhoto(300, 200, Color.GREEN);
		share("image");
		assertEquals("画像を保存しました", toast());
		Bitmap yoko = null;
		// The landscape file is found as the scanned path that is not the first export, and it
		// must be wider than tall.
		for (String path : org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths()) {
			if (!path.equals(files[0].getPath())) yoko = BitmapFactory.decodeFile(path);
		}
		assertTrue(yoko.getWidth() + "x" + yoko.getHeight(), yoko.getWidth() > yoko.getHeight());
	}

	@Test
	public void mailAndSnsAppsReceiveTheJpeg() throws Exception {
		openWithPhoto();
		share("mail");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Mail sends ACTION_SEND with a 640-wide JPEG as the stream extra.
		File jpeg = new File(((Uri)mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(jpeg.getName().endsWith(".jpeg"));
		assertEquals(640, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());

		// Registers a chat app's activity as a handler for image sends, so the "line" row can find
		// its package and start it.
		ResolveInfo line = new ResolveInfo();
		line.activityInfo = new ActivityInfo();
		line.activityInfo.name = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
		line.activityInfo.applicationInfo = new ApplicationInfo();
		line.activityInfo.applicationInfo.packageName = "jp.naver.line.android";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), line);
		share("line");
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("jp.naver.line.android", sent.getComponent().getPackageName());
		// The chat share writes one log row of type 10.
		assertEquals(1, count(activity.common.user_db, "select * from t_log where log_type=10"));
	}

	@Test
	public void printOpensThePrinterAppOrItsStorePage() throws Exception {
		openWithPhoto();
		click("edit", "print");
		click("popup_print", "print");
		// With no printer app installed, item 1 of the print dialog opens the store page for the
		// printer package.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("market://details?id=epson.print", shadowOf(activity).getNextStartedActivity().getData().toString());

		PackageInfo epson = new PackageInfo();
		epson.packageName = "epson.print";
		epson.applicationInfo = new ApplicationInfo();
		epson.applicationInfo.packageName = "epson.print";
		// Once that package is installed, item 1's label reports it as installed, and a click
		// sends that package a view intent for a PNG.
		shadowOf(activity.getPackageManager()).installPackage(epson);
		click("edit", "print");
		click("popup_print", "print");
		assertTrue(shadowOf(dialog()).getItems()[1].toString().contains("インストール済み"));
		shadowOf(dialog()).clickOnItem(1);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("epson.print", view.getPackage());
		assertTrue(view.getData().getPath().endsWith(".png"));
	}

	@Test
	public void pouchOrderUploadsTheSavedDesignAndOpensTheShopPage() throws Exception {
		openWithPhoto();
		click("edit", "print");
		click("popup_print", "pouch");
		// An unsaved design cannot be ordered: a dialog asks to save first and nothing is
		// uploaded.
		assertEquals("編集内容を保存してから注文してください", shadowOf(dialog()).getTitle().toString());
		assertEquals(0, server.uploads.size());

		share("save");
		click("edit", "print");
		click("popup_print", "pouch");
		// After saving, the order shows the loading image, uploads in the background, then loads
		// the shop page for saved design 1.
		assertEquals(View.VISIBLE, activity.loading_iv.getVisibility());
		waitFor(() -> activity.current_page == activity.web_page);
		Map<String, String> up = server.uploads.get(0);
		// The upload carries t as the saved id 1, tt as the template's default title, and
		// non-empty design and photo files.
		assertEquals(up.toString(), "1", up.get("t"));
		assertEquals("本日のおすすめ", up.get("tt"));
		assertTrue(new File(up.get("uploadfile")).length() > 0);
		assertTrue(new File(up.get("uploadfile_photo")).length() > 0);
		assertEquals(server.base() + "/pouch/1", shadowOf(activity.web_page.wv).getLastLoadedUrl());
	}

	@Test
	public void publishFromTheMenuCollectionUploadsTheSavedDesign() throws Exception {
		openWithPhoto();
		share("save");
		click("edit", "back");
		click("navi", "menucollection");
		assertEquals("https://service-host.example/menucollection", shadowOf(activity.web_page.wv).getLastLoadedUrl());
		WebView wv = activity.web_page.wv;
		// The web page's client takes over an upload link for saved design 1, opens the editor
		// with it and asks whether to publish.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "ralrarel://upload/1"));
		idle();
		assertEquals(activity.edit_page, activity.current_page);
		assertEquals("メニュー帳に公開しますか？", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Publishing sends ti as 1 with the design file and no photo file, then shows the
		// completion dialog.
		waitFor(() -> server.uploads.size() == 1 && "公開しました".equals(shadowOf(dialog()).getTitle().toString()));
		assertEquals("1", server.uploads.get(0).get("ti"));
		assertNull(server.uploads.get(0).get("uploadfile_photo"));
		assertTrue(new File(server.uploads.get(0).get("uploadfile")).length() > 0);

		// an upload that cannot reach the server is handed on as a failure
		prefs().edit().putString("SERVER", "http://127.0.0.1:1").commit();
		// UploadAsyncTask is given twenty parameters, all empty except the design file and the
		// target URL, while SERVER points at a port nothing listens on.
		String[] params = new String[20];
		java.util.Arrays.fill(params, "");
		params[0] = server.uploads.get(0).get("uploadfile");
		params[1] = "https://upload-host.example/api/uploader.php";
		// A one-element array lets the anonymous handler record its outcome, since a captured
		// local must be effectively final.
		String[] result = {null};
		new UploadAsyncTask(new HttpPostHandler() {
			public void onPostCompleted(String response) { result[0] = "completed"; }
			public void onPostFailed(String response) { result[0] = "failed"; }
		}, activity).execute(params);
		waitFor(() -> result[0] != null);
		assertEquals("failed", result[0]);
	}
}
