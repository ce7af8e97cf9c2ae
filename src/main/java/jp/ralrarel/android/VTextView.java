/*
 * Draws text vertically in square cells the size of the text. The string is split into columns at
 * line breaks and wherever a line is longer than the cells that fit in the height. Columns run
 * from the right edge leftward. valign moves each column to the top, middle or bottom.
 */
package jp.ralrarel.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

// 縦書きのテキスト（列は右から左、文字は上から下）
public class VTextView extends View {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	String text = "";
	int valign = 0; // 0:上 1:中央 2:下

	public VTextView(Context context) {
		super(context);
	}

	public void setTypeface(Typeface type_face, int style) { paint.setTypeface(Typeface.create(type_face, style)); }
	public void setTextSize(float size) { paint.setTextSize(size); }
	public void setColor(int color) { paint.setColor(color); }
	public void setValign(int v) { valign = v; }
	public void setText(String t) { text = (t == null) ? "" : t; invalidate(); }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = paint.getTextSize();
		// The number of cells that fit in the height is at least 1, so the split loop always
		// advances. For example, a height of 100 with size 30 gives 3 cells.
		int rows = Math.max(1, (int)(getHeight() / size));

		// 改行と高さで列に分ける
		List<String> columns = new ArrayList<String>();
		// Limit -1 keeps trailing empty lines, and the do-while adds one empty column for each
		// empty line, so blank lines still take space. With 3 cells, "abcd" becomes the columns
		// "abc" and "d".
		for (String line : text.split("\n", -1)) {
			int i = 0;
			do {
				columns.add(line.substring(i, Math.min(line.length(), i + rows)));
				i += rows;
			} while (i < line.length());
		}

		float ascent = paint.getFontMetrics().ascent;
		for (int c = 0; c < columns.size(); c++) {
			String column = columns.get(c);
			float x = getWidth() - size * (c + 1);
			float y = 0;
			if (valign == 1) y = (getHeight() - size * column.length()) / 2;
			if (valign == 2) y = getHeight() - size * column.length();
			for (int i = 0; i < column.length(); i++) {
				String ch = column.substring(i, i + 1);
				// ascent is negative, so subtracting it puts the glyph's top at the top of its
				// cell. The x offset centres glyphs narrower than the cell.
				canvas.drawText(ch, x + (size - paint.measureText(ch)) / 2, y + size * i - ascent, paint);
			}
		}
	}
}
