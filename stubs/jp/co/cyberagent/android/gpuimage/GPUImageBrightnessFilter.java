// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which needs a GPU: a small CPU replacement
// of only what EffectPageViewGroup calls, doing the colour math per pixel.
package jp.co.cyberagent.android.gpuimage;

// brightness -1..1 is added to each channel
public class GPUImageBrightnessFilter extends GPUImageFilter {
	private final float brightness;

	public GPUImageBrightnessFilter(float brightness) {
		this.brightness = brightness;
	}

	@Override
	public void apply(float[] rgb) {
		for (int i = 0; i < 3; i++) rgb[i] = clamp(rgb[i] + brightness);
	}
}
