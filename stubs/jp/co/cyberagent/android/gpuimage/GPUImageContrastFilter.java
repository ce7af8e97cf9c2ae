// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which needs a GPU: a small CPU replacement
// of only what EffectPageViewGroup calls, doing the colour math per pixel.
package jp.co.cyberagent.android.gpuimage;

// contrast 1 leaves the picture; channels move away from (or toward) mid grey
public class GPUImageContrastFilter extends GPUImageFilter {
	private final float contrast;

	public GPUImageContrastFilter(float contrast) {
		this.contrast = contrast;
	}

	@Override
	public void apply(float[] rgb) {
		for (int i = 0; i < 3; i++) rgb[i] = clamp((rgb[i] - 0.5f) * contrast + 0.5f);
	}
}
