package jp.ralrarel.android;

import java.io.File;

import org.junit.Test;

// Starts the app as a user would here (README): the shop API replacement, SERVER pointed at it,
// MainActivity under Robolectric as the host; writes the first screen to target/screens/start.png.
// Not part of the test run: mvn test -Dtest=Launch
public class Launch extends AppTestBase {
	@Test
	public void start() throws Exception {
		// Clearing ABOUT_SHOWN makes the about pages appear, as on a fresh install.
		prefs().edit().remove("ABOUT_SHOWN").commit();
		controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Waits for the first sync to fill t_temp, so the screenshot shows loaded data.
		waitFor(() -> count(activity.common.master_db, "select * from t_temp") > 0);
		render(activity.root, new File("target/screens/start.png"));
		click("about", "complete");
		// the list draws its thumbnails as it is laid out; they download in the background
		waitFor(() -> render(activity.root, null) != null && activity.getFileStreamPath("temp_2_thumb.png").exists());
		// The sleep gives background downloads time to post their results, and idle() then runs
		// them before the final render.
		Thread.sleep(500);
		idle();
		render(activity.root, new File("target/screens/top.png"));
		System.out.println("first screen: target/screens/start.png, top page: target/screens/top.png");
		System.out.println("top list (template ids, three a row): " + activity.top_page.top_view.top_temp_list.obj_id_ar);
	}
}
