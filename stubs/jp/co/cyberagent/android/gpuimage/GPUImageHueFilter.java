// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which needs a GPU: a small CPU replacement
// of only what EffectPageViewGroup calls, doing the colour math per pixel.
package jp.co.cyberagent.android.gpuimage;

// turns the hue by the given degrees: the chroma plane of YIQ is rotated, the luma kept
public class GPUImageHueFilter extends GPUImageFilter {
	private final double radian;

	public GPUImageHueFilter(float degree) {
		radian = Math.toRadians(degree % 360);
	}

	@Override
	public void apply(float[] rgb) {
		double y = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
		double i = 0.596 * rgb[0] - 0.274 * rgb[1] - 0.322 * rgb[2];
		double q = 0.211 * rgb[0] - 0.523 * rgb[1] + 0.312 * rgb[2];
		double cos = Math.cos(radian), sin = Math.sin(radian);
		double i2 = i * cos - q * sin;
		double q2 = i * sin + q * cos;
		rgb[0] = clamp((float)(y + 0.956 * i2 + 0.621 * q2));
		rgb[1] = clamp((float)(y - 0.272 * i2 - 0.647 * q2));
		rgb[2] = clamp((float)(y - 1.106 * i2 + 1.703 * q2));
	}
}
