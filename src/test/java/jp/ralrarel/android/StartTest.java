/*
 * Checks start-up against the test server: the top page built from the master database, the
 * first-run about pages, template sync by data version, the update and re-login prompts,
 * shop-specific top pages, and the usage log upload. Tests change server.data, the JSON the server
 * hands out, or the shared preferences, then call server_sync methods directly and use waitFor to
 * let background work finish before asserting. DBVER in the preferences records the synced data
 * version and stays unchanged when a sync does not go through.
 */
package jp.ralrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;

// start, template sync, browsing the top page, about pages, usage log
public class StartTest extends AppTestBase {

	@Test
	public void startShowsTopPageWithTemplatesFromMasterDb() throws Exception {
		launch();
		assertEquals(activity.top_page, activity.current_page);
		// The master database holds four templates after the first sync.
		assertEquals(4, count(activity.common.master_db, "select * from t_temp"));
		// free templates first, then the paid one, three to a row
		assertEquals("[1_3_4, 2]", activity.top_page.top_view.top_temp_list.obj_id_ar.toString());
		assertEquals(View.VISIBLE, activity.navi.getVisibility());
	}

	@Test
	public void firstLaunchShowsFourAboutPagesCompleteOnTheLast() throws Exception {
		// Without ABOUT_SHOWN the app opens on four about pages, and the complete button shows
		// only on the last, index 3.
		prefs().edit().remove("ABOUT_SHOWN").commit();
		launch();
		assertEquals(activity.about_page, activity.current_page);
		assertEquals(4, activity.about_page.mViewPager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, activity.about_page.complete_button.getVisibility());
		activity.about_page.mViewPager.setCurrentItem(3);
		idle();
		assertEquals(View.VISIBLE, activity.about_page.complete_button.getVisibility());
		click("about", "complete");
		assertEquals(activity.top_page, activity.current_page);
	}

	@Test
	public void syncKeepsDbVersionFillsGroupsAndDropsChangedTemplateCaches() throws Exception {
		launch();
		// The first sync leaves data version 3, the group named in m_gtab, and two entries for
		// group 7.
		assertEquals("3", prefs().getString("DBVER", ""));
		assertEquals(1, count(activity.common.master_db, "select * from m_gtab where name='春の新作'"));
		assertEquals(2, count(activity.common.master_db, "select * from m_gtab_d where gtab_id=7"));
		// Empty cache files for templates 1 and 2 are created so that dropping them can be
		// observed.
		for (String f : new String[]{"temp_1_temp.png", "temp_2_temp.png"}) new FileOutputStream(activity.getFileStreamPath(f)).close();

		// Data version 4 with template 1's temp_ver raised to 2 calls for a new sync and for
		// template 1's cache to be dropped.
		server.data.put("data_version", "4");
		server.data.getJSONArray("templates").getJSONObject(0).put("temp_ver", "2");
		// a template missing a field changes nothing, so the next sync tries again
		Object name = server.data.getJSONArray("templates").getJSONObject(3).remove("temp_ja");
		Object default_name = server.data.getJSONObject("template_defaults").remove("temp_ja");
		activity.server_sync.checkDB();
		waitFor(() -> !activity.getFileStreamPath("temp_1_temp.png").exists());
		assertEquals("3", prefs().getString("DBVER", ""));
		assertEquals(4, count(activity.common.master_db, "select * from t_temp"));
		// With the field put back and the cache file made again, the sync reaches version 4 and
		// drops template 1's cache again, while template 2's file stays because its version did
		// not change.
		server.data.getJSONArray("templates").getJSONObject(3).put("temp_ja", name);
		server.data.getJSONObject("template_defaults").put("temp_ja", default_name);
		new FileOutputStream(activity.getFileStreamPath("temp_1_temp.png")).close();
		activity.server_sync.checkDB();
		waitFor(() -> prefs().getString("DBVER", "").equals("4"));
		assertFalse(activity.getFileStreamPath("temp_1_temp.png").exists());
		assertTrue(activity.getFileStreamPath("temp_2_temp.png").exists());
	}

	@Test
	public void olderAppIsAskedToUpdate() throws Exception {
		launch();
		JSONObject app = server.data.getJSONObject("app");
		String[][] cases = {
			{"newest", "", "新しいバージョンがあります", "market://details?id=jp.ralrarel.android"},
			{"newest", "https://dl.example/app.apk", "新しいバージョンがあります", "https://dl.example/app.apk"},
			{"oldest", "", "このバージョンは使えません。更新してください", "market://details?id=jp.ralrarel.android"},
			{"oldest", "https://dl.example/app.apk", "このバージョンは使えません。更新してください", "https://dl.example/app.apk"}};
		// Each case resets newest and oldest to 1.0 and then raises one of them to 1.1, so exactly
		// one prompt applies: newest gives the optional-update title, oldest the must-update
		// title.
		for (String[] c : cases) {
			app.put("newest", new JSONObject().put("version", "1.0").put("url", ""));
			app.put("oldest", new JSONObject().put("version", "1.0").put("url", ""));
			app.put(c[0], new JSONObject().put("version", "1.1").put("url", c[1]));
			// The current dialog is kept so the wait ends only when the sync shows a new one.
			android.app.AlertDialog before = dialog();
			activity.server_sync.checkDB();
			waitFor(() -> dialog() != before);
			assertEquals(c[2], shadowOf(dialog()).getTitle().toString());
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Intent jump = shadowOf(activity).getNextStartedActivity();
			// An empty URL opens the app's store page; any other URL is opened as given.
			assertEquals(c[3], jump.getData().toString());
		}
	}

	@Test
	public void shopSettingsAreAppliedAndAnUnknownShopIsLoggedOut() throws Exception {
		// Shop 102 with its matching hash makes the server raise USER_LEVEL to 2.
		prefs().edit().putInt("SHOP_ID", 102).putString("SHOP_HUSH", "a93be410").commit();
		launch();
		waitFor(() -> prefs().getInt("USER_LEVEL", 0) == 2);
		idle();
		// level 2 rebuilds the top page with the group tab
		assertNotNull(activity.top_page.top_view.gb);
		assertEquals(2, activity.common.selectedTab);
		assertEquals("[1_4]", activity.top_page.top_view.top_temp_list.obj_id_ar.toString());
		assertEquals(1, activity.is_salesman);

		// A fresh activity is built with shop 101 and a wrong hash, and USER_LEVEL is reset so no
		// earlier level remains.
		prefs().edit().putInt("USER_LEVEL", 0).putInt("SHOP_ID", 101).putString("SHOP_HUSH", "wrong").commit();
		controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> dialog() != null && "ログインし直してください".equals(shadowOf(dialog()).getTitle().toString()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the re-login dialog clears the shop id in memory and removes SHOP_ID from the
		// preferences.
		assertEquals(0, activity.common.shopID);
		assertFalse(prefs().contains("SHOP_ID"));
	}

	@Test
	public void wrongSyncKeyIsRefused() throws Exception {
		launch();
		server.data.put("data_version", "5");
		// The server is asked for version 5 with a key it never issued; since no change should
		// appear, a fixed pause and idle() stand in for waitFor.
		activity.server_sync.getTemp(server.base() + "/api/get_temp.php", "not-issued");
		Thread.sleep(500);
		idle();
		assertEquals("3", prefs().getString("DBVER", ""));
		assertEquals(4, count(activity.common.master_db, "select * from t_temp"));
	}

	@Test
	public void topPageTabsChipsThumbnailsLocksAndBanner() throws Exception {
		prefs().edit().putInt("SHOP_ID", 101).putString("SHOP_HUSH", "5f1d7c9a").commit();
		launch();
		TopPageViewGroup.TopViewGroup top = activity.top_page.top_view;
		// Before the sync has set a link, a banner tap still leaves banner_top.png in place.
		click("top", "top_banner");
		assertTrue(activity.getFileStreamPath("banner_top.png").exists());

		// Category 3 lists templates 1 and 2; the paid template 2 is tagged locked with "1", the
		// free template 1 with "0", and its thumbnail downloads in the background.
		top.qb[0][1].performClick(); // おすすめ (cat 3)
		assertEquals(3, activity.common.selectedCat);
		assertEquals("[1_2]", top.top_temp_list.obj_id_ar.toString());
		View paid = listItem(top.top_temp_list.lv, "temp", "item", "2");
		assertEquals("1", paid.getTag(R.string.TAG_KEY_LOCK));
		assertEquals("0", listItem(top.top_temp_list.lv, "temp", "item", "1").getTag(R.string.TAG_KEY_LOCK));
		waitFor(() -> activity.getFileStreamPath("temp_2_thumb.png").length() > 0);

		// The style tab is tab 1, and style 2 lists templates 3 and 2.
		top.sb.performClick(); // スタイル
		assertEquals(1, activity.common.selectedTab);
		top.qb[1][2].performClick(); // 洋風 (style 2)
		assertEquals("[3_2]", top.top_temp_list.obj_id_ar.toString());

		// the banner opens the shop's link from the sync
		waitFor(() -> !activity.eyecatch_url.equals(""));
		click("top", "top_banner");
		assertEquals(activity.web_page, activity.current_page);
		assertEquals("https://service-host.example/menucollection/campaign.php", shadowOf(activity.web_page.wv).getLastLoadedUrl());
	}

	@Test
	public void usageLogIsWrittenUploadedAndCleared() throws Exception {
		launch();
		// Choosing category 2 writes one log row of type 1 with data1 2.
		activity.top_page.top_view.qb[0][2].performClick(); // 季節 (cat 2)
		assertEquals(1, count(activity.common.user_db, "select * from t_log where log_type=1 and data1=2"));
		activity.server_sync.uploadLog();
		waitFor(() -> count(activity.common.user_db, "select * from t_log") == 0);
		// Uploading sends a line with the device code and a CSV line of a number, type 1, data1 2
		// and data2 -1, then clears t_log.
		assertTrue(server.log_lines.contains("dc=" + activity.common.device_code));
		boolean found = false;
		for (String line : server.log_lines) found |= line.matches("\\d+,1,2,-1,.*");
		assertTrue(server.log_lines.toString(), found);
	}
}
