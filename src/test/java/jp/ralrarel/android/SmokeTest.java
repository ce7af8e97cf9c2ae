package jp.ralrarel.android;

import java.io.File;
import org.junit.Test;

public class SmokeTest extends AppTestBase {
	@Test
	public void start() throws Exception {
		launch();
		waitFor(() -> activity.getFileStreamPath("temp_4_thumb.png").exists());
		Thread.sleep(300);
		idle();
		activity.root.layout(0, 0, activity.common.ScreenWidth, activity.common.ScreenHeight);
		render(activity.root, new File("target/screens/top.png"));
	}
}
