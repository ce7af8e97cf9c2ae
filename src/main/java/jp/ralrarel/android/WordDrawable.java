/*
 * A drawable, built from XML or in code, that paints a rounded, inset coloured panel and centres
 * one word over it in a font loaded from assets. From XML the attributes give the text colour, the
 * word and the panel colour. The code constructor keeps the TRANSPARENT panel, so only the word
 * shows. The alpha set through setAlpha scales both the panel and the word.
 */
package jp.ralrarel.android;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

// 仮の絵：ボタンの画像がないので、色の面に言葉をのせて描く（res/drawable の XML から作られる）
public class WordDrawable extends Drawable {
	// XML の属性（id の小さい順）
	static final int[] ATTRS = { android.R.attr.textColor, android.R.attr.text, android.R.attr.color };
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The default panel colour is TRANSPARENT, which the code constructor keeps.
	 */
	int color = Color.TRANSPARENT, text_color = Color.WHITE, alpha = 255;
	String word = "";
	float inset;

	public WordDrawable() {
	}

	// 面を描かず、画像の上に言葉だけをのせる（リストの行）
	public WordDrawable(Resources r, String word) {
		this.word = word;
		start(r);
	}

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) {
		TypedArray a = r.obtainAttributes(attrs, ATTRS);
		// Indices 0, 1 and 2 follow the order of ATTRS. A panel colour missing from the XML falls
		// back to gray, unlike the TRANSPARENT default used in code.
		text_color = a.getColor(0, Color.WHITE);
		word = a.getString(1);
		color = a.getColor(2, Color.GRAY);
		a.recycle();
		start(r);
	}

	void start(Resources r) {
		paint.setTypeface(Typeface.createFromAsset(r.getAssets(), "ipag.ttf"));
		// The inset is 2 dp in pixels, e.g. 6 px at density 3. The corner radius is twice the
		// inset.
		inset = r.getDisplayMetrics().density * 2;
	}

	@Override
	public void draw(Canvas canvas) {
		RectF rect = new RectF(getBounds());
		rect.inset(inset, inset);
		paint.setColor(color);
		// The panel's alpha is its colour's own alpha scaled by the drawable alpha, e.g. 200 * 128
		// / 255 = 100.
		paint.setAlpha(Color.alpha(color) * alpha / 255);
		canvas.drawRoundRect(rect, inset * 2, inset * 2, paint);
		// 言葉は面の高さの半分まで、幅に収まる大きさで真ん中に
		paint.setTextSize(rect.height() / 2);
		float w = paint.measureText(word);
		// The text starts at half the panel height and shrinks in proportion if it is wider than
		// 90% of the panel. For a panel 100 wide, a word measured at 150 with size 40 becomes 40 *
		// 90 / 150 = 24.
		if (w > rect.width() * 0.9f) paint.setTextSize(paint.getTextSize() * rect.width() * 0.9f / w);
		paint.setColor(text_color);
		paint.setAlpha(alpha);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Shifting by half of ascent plus descent puts the glyphs' vertical middle on the panel's
		// centre.
		canvas.drawText(word, rect.centerX(), rect.centerY() - (fm.ascent + fm.descent) / 2, paint);
	}

	@Override
	public void setAlpha(int a) { alpha = a; }
	@Override
	public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
