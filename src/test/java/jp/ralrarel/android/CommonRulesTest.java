/*
 * Checks two rules without starting the activity: get_temp_id_from_uri accepts only a temp link
 * with a numeric id and then records it as the selected template, and VTextView fills its columns
 * from the right edge leftward.
 */
package jp.ralrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the rules of Common's app links and of VTextView's columns
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {

	@Test
	public void onlyATempLinkSelectsATemplate() {
		Common common = new Common(RuntimeEnvironment.getApplication());
		// An upload link and a non-numeric id both return -1 and leave the selection at -1 with
		// the auto-move flag off.
		assertEquals(-1, common.get_temp_id_from_uri(Uri.parse("ralrarel://upload/12")));
		assertEquals(-1, common.get_temp_id_from_uri(Uri.parse("ralrarel://temp/abc")));
		assertEquals(-1, common.uriSchemeSelectedTemp);
		assertFalse(common.uriSchemeSelectedTempAutoMoveFlag);
		assertEquals(12, common.get_temp_id_from_uri(Uri.parse("ralrarel://temp/12")));
		assertEquals(12, common.uriSchemeSelectedTemp);
		assertTrue(common.uriSchemeSelectedTempAutoMoveFlag);
	}

	@Test
	public void verticalTextStartsInTheRightHandColumn() {
		VTextView v = new VTextView(RuntimeEnvironment.getApplication());
		v.setTextSize(20);
		v.setColor(Color.BLACK);
		v.setText("あい");
		// At text size 20 the 60-wide view fits three 20-pixel columns; "あい" fills x 40 to 60
		// first, then 20 to 40, leaving 0 to 20 empty.
		v.layout(0, 0, 60, 20); // room for one character a column: two columns
		Bitmap b = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		assertTrue(ink(b, 40, 60) > 0);
		assertTrue(ink(b, 20, 40) > 0);
		assertEquals(0, ink(b, 0, 20));
	}

	/**
	 * Counts the pixels with non-zero alpha in columns x0 up to x1 - 1 over the full height; a
	 * transparent start bitmap makes any count above 0 mean drawn text.
	 */
	static int ink(Bitmap b, int x0, int x1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if (Color.alpha(b.getPixel(x, y)) > 0) n++;
			}
		}
		return n;
	}
}
