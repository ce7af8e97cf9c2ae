// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which needs a GPU: a small CPU replacement
// of only what EffectPageViewGroup calls, doing the colour math per pixel.
package jp.co.cyberagent.android.gpuimage;

// saturation 0 is grey, 1 leaves the picture; mixes each pixel with its luminance
public class GPUImageSaturationFilter extends GPUImageFilter {
	private final float saturation;

	public GPUImageSaturationFilter(float saturation) {
		this.saturation = saturation;
	}

	@Override
	public void apply(float[] rgb) {
		float grey = 0.2125f * rgb[0] + 0.7154f * rgb[1] + 0.0721f * rgb[2];
		for (int i = 0; i < 3; i++) rgb[i] = clamp(grey + (rgb[i] - grey) * saturation);
	}
}
