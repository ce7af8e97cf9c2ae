// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which needs a GPU: a small CPU replacement
// of only what EffectPageViewGroup calls, doing the colour math per pixel.
package jp.co.cyberagent.android.gpuimage;

// a filter changes one pixel's red, green and blue (0..1) in place
public class GPUImageFilter {
	public void apply(float[] rgb) {
	}

	static float clamp(float v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}
}
