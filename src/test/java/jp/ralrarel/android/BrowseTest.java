/*
 * Drives the running app through its browsing screens and checks which page becomes current and
 * what each list holds. Each test starts with launch(), moves by click(page, id) and by list rows
 * found with listItem, then reads the activity's page fields, the WebView shadow's last loaded URL
 * and rows of the user database. Lists are compared through the string form of obj_id_ar, where
 * underscores join the template ids that share a row, so "[1_3_4, 2]" is two rows.
 */
package jp.ralrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

// category, style and new template lists, locked templates, other menu and side menu
public class BrowseTest extends AppTestBase {

	/**
	 * Fires the list's item click with position and id both 0, so the row reached depends only on
	 * the view passed in; idle() then lets the page change the click starts finish before the
	 * caller asserts.
	 */
	void clickListRow(ListView lv, String page, String id) {
		View row = listItem(lv, page, null, id);
		lv.performItemClick(row, 0, 0);
		idle();
	}

	@Test
	public void categoryAndStyleListsOpenTemplateListThenEditor() throws Exception {
		// Other-menu row 1 is the category list, which the test expects to hold nine entries.
		launch();
		click("navi", "other");
		click("other", "1");
		assertEquals(activity.cat_page, activity.current_page);
		assertEquals(9, activity.cat_page.lv.getAdapter().getCount());
		// Category "3" narrows the template list to a single row holding templates 1 and 2.
		clickListRow(activity.cat_page.lv, "cat", "3");
		assertEquals(activity.temp_page, activity.current_page);
		assertEquals("[1_2]", activity.temp_page.obj_id_ar.toString());

		click("navi", "other");
		click("other", "2");
		clickListRow(activity.style_page.lv, "style", "88888888"); // 無料: the free templates
		assertEquals("[1_3_4]", activity.temp_page.obj_id_ar.toString());

		// The editor is checked only after the chosen template's image file has been written,
		// because that file appears in the background after the tap.
		listItem(activity.temp_page.lv, "temp", "item", "3").performClick();
		waitFor(() -> activity.getFileStreamPath("temp_3_temp.png").exists());
		assertEquals(activity.edit_page, activity.current_page);
		assertEquals(3, activity.common.selectedTemp);
		// Back from the editor returns to the template list it was opened from, not to the top
		// page.
		click("edit", "back");
		assertEquals(activity.temp_page, activity.current_page);
		click("temp", "help");
		assertEquals("https://service-host.example/use.php", shadowOf(activity.web_page.wv).getLastLoadedUrl());
	}

	@Test
	public void newTemplatesPageListsNewestFirstAndOpensEditor() throws Exception {
		// Other-menu row 0 is the new-templates page, whose ids run in descending order, 4 to 1.
		launch();
		click("navi", "other");
		click("other", "0");
		assertEquals(activity.new_page, activity.current_page);
		assertEquals("[4_3_2, 1]", activity.new_page.obj_id_ar.toString());
		listItem(activity.new_page.lv, "new", "item", "4").performClick();
		waitFor(() -> activity.getFileStreamPath("temp_4_temp.png").exists());
		assertEquals(activity.edit_page, activity.current_page);
		// Opening from this list records "new" as the source, and one log row of type 3 is written
		// with data1 as the template id 4 and data2 as 1.
		assertEquals("new", activity.common.from);
		assertEquals(1, count(activity.common.user_db, "select * from t_log where log_type=3 and data1=4 and data2=1"));
	}

	@Test
	public void lockedTemplateShowsPreviewAndIsBoughtOnlyWhenPaid() throws Exception {
		// Template 2 is the paid one on the top list: a tap shows a preview popup and writes
		// preview.png instead of opening the editor.
		launch();
		ListView top = activity.top_page.top_view.top_temp_list.lv;
		listItem(top, "temp", "item", "2").performClick();
		waitFor(() -> activity.popup instanceof PopupPreview);
		assertTrue(activity.getFileStreamPath("preview.png").length() > 0);
		// Without a paid purchase, exec shows the failure toast, closes the popup, writes no
		// t_bought row and leaves the top page current.
		click("popup_preview", "exec");
		assertEquals("購入できませんでした", toast());
		assertNull(activity.popup);
		assertEquals(0, count(activity.common.user_db, "select * from t_bought"));
		assertEquals(activity.top_page, activity.current_page);

		listItem(top, "temp", "item", "2").performClick();
		waitFor(() -> activity.popup instanceof PopupPreview);
		click("popup_preview", "cancel");
		assertNull(activity.popup);

		// Once Billing reports product 2 as paid, exec records one t_bought row for template 2,
		// and the row's lock tag turns from "1" to "0".
		Billing.setPaid("jp.ralrarel.temp.2");
		listItem(top, "temp", "item", "2").performClick();
		waitFor(() -> activity.popup instanceof PopupPreview);
		click("popup_preview", "exec");
		assertEquals("購入しました", toast());
		assertEquals(1, count(activity.common.user_db, "select * from t_bought where temp_id=2"));
		assertEquals("0", listItem(top, "temp", "item", "2").getTag(R.string.TAG_KEY_LOCK));
	}

	@Test
	public void otherMenuAndSideMenuRowsLeadWhereTheySay() throws Exception {
		launch();
		String base = "https://service-host.example/";
		// Both arrays are indexed by other-menu row; a null URL marks a row that opens a native
		// page, so only the web rows 4 and 6 to 9 also check the last loaded URL.
		String[] urls = { null, null, null, null, base + "use.php", null, base + "contact.php", base + "terms.php", base, base + "menucollection/mypage_edit.php" };
		PageViewGroup[] pages = { activity.new_page, activity.cat_page, activity.style_page, activity.info_page, activity.web_page,
			activity.about_page, activity.web_page, activity.web_page, activity.web_page, activity.web_page };
		for (int row = 0; row < urls.length; row++) {
			click("navi", "other");
			click("other", "" + row);
			assertEquals("row " + row, pages[row], activity.current_page);
			if (urls[row] != null) assertEquals(urls[row], shadowOf(activity.web_page.wv).getLastLoadedUrl());
		}

		// The side menu closes on either row checked: row 99 only closes it and keeps the top
		// page, row 7 opens the terms page, and back from there returns to the top page.
		activity.showTop();
		click("com", "open_sidemenu");
		assertEquals(View.VISIBLE, activity.sidemenu_page.getVisibility());
		click("sidemenu", "99");
		assertEquals(View.GONE, activity.sidemenu_page.getVisibility());
		assertEquals(activity.top_page, activity.current_page);
		click("com", "open_sidemenu");
		click("sidemenu", "7");
		assertEquals(View.GONE, activity.sidemenu_page.getVisibility());
		assertEquals(base + "terms.php", shadowOf(activity.web_page.wv).getLastLoadedUrl());
		activity.onBackPressed();
		assertEquals(activity.top_page, activity.current_page);
	}
}
