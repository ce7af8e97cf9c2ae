package jp.ralrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;

// the web pages with their links, and the information notices
public class WebInfoTest extends AppTestBase {

	@Test
	public void webPagesHeadersBackCopyUrlAndAppLinks() throws Exception {
		launch();
		WebView wv = activity.web_page.wv;
		PageViewGroup.HeaderButtonViewGroup header = activity.web_page.header_view.hbv;
		click("navi", "shoppage");
		assertEquals("https://service-host.example/menucollection/mypage.php", shadowOf(wv).getLastLoadedUrl());
		assertEquals(View.VISIBLE, header.header_web_copy_button.getVisibility());
		click("navi", "other");
		click("other", "6");
		assertEquals(View.INVISIBLE, header.header_web_copy_button.getVisibility());

		click("navi", "menucollection");
		wv.loadUrl("https://service-host.example/menucollection/menu_detail.php#f_abc12");
		click("web", "copy_url");
		ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://service-host.example/menucollection/menu_detail.php?f=abc12", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("URLをコピーしました", toast());
		shadowOf(wv).setCanGoBack(true);
		activity.onBackPressed();
		click("web", "left");
		assertEquals(2, shadowOf(wv).getGoBackInvocations());

		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.shouldOverrideUrlLoading(wv, "ralrarel://pouch/jp.ralrarel.pouch.1");
		idle();
		assertEquals("購入できませんでした", toast());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.5);
		here.setLongitude(139.25);
		shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		client.shouldOverrideUrlLoading(wv, "ralrarel://gps/setPlace");
		idle();
		assertEquals("javascript:setPlace(35.5,139.25)", shadowOf(wv).getLastLoadedUrl());

		client.shouldOverrideUrlLoading(wv, "ralrarel://temp/3");
		idle();
		assertEquals(activity.top_page, activity.current_page);
		assertEquals(3, activity.common.uriSchemeSelectedTemp);
	}

	@Test
	public void noticesAreDownloadedMarkedNewAndOpenedWhereTheySay() throws Exception {
		launch();
		click("navi", "other");
		click("other", "3");
		InfoPageViewGroup info = activity.info_page;
		waitFor(() -> info.obj_id_ar.size() == 2);
		ListView lv = info.lv;
		InfoPageViewGroup.InfoRowViewGroup row = (InfoPageViewGroup.InfoRowViewGroup)lv.getAdapter().getView(1, null, lv);
		assertEquals("新しいテンプレートを追加しました", row.text_msg.getText().toString());
		assertEquals("2026.12.01", row.text_date.getText().toString());
		assertEquals(View.VISIBLE, row.n_iv.getVisibility());

		lv.performItemClick(row, 1, 1);
		idle();
		assertEquals(activity.web_page, activity.current_page);
		assertEquals("https://service-host.example/info/11.php", shadowOf(activity.web_page.wv).getLastLoadedUrl());
		assertEquals(1, count(activity.common.user_db, "select * from t_info_read where info_id=11"));
		row = (InfoPageViewGroup.InfoRowViewGroup)lv.getAdapter().getView(1, null, lv);
		assertEquals(View.INVISIBLE, row.n_iv.getVisibility());

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://service-host.example/info/12.php", browser.getData().toString());
	}
}
