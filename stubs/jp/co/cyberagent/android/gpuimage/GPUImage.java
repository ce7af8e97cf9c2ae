// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which needs a GPU: a small CPU replacement
// of only what EffectPageViewGroup calls, doing the colour math per pixel.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
	private Bitmap image;
	private GPUImageFilter filter = new GPUImageFilter();

	public GPUImage(Context context) {
	}

	public void setImage(Bitmap bitmap) {
		image = bitmap;
	}

	public void setFilter(GPUImageFilter f) {
		filter = f;
	}

	public Bitmap getBitmapWithFilterApplied() {
		int w = image.getWidth(), h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		float[] rgb = new float[3];
		for (int p = 0; p < pixels.length; p++) {
			int c = pixels[p];
			rgb[0] = ((c >> 16) & 0xff) / 255f;
			rgb[1] = ((c >> 8) & 0xff) / 255f;
			rgb[2] = (c & 0xff) / 255f;
			filter.apply(rgb);
			pixels[p] = (c & 0xff000000) | (Math.round(rgb[0] * 255) << 16) | (Math.round(rgb[1] * 255) << 8) | Math.round(rgb[2] * 255);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}
}
