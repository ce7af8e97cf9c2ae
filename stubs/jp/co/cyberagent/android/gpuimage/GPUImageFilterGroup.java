// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which needs a GPU: a small CPU replacement
// of only what EffectPageViewGroup calls, doing the colour math per pixel.
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
	private final List<GPUImageFilter> filters;

	public GPUImageFilterGroup(List<GPUImageFilter> filters) {
		this.filters = filters;
	}

	@Override
	public void apply(float[] rgb) {
		for (GPUImageFilter f : filters) f.apply(rgb);
	}
}
