/*
 * Returns a blurred copy of a bitmap in which the blur radius grows with distance from a chosen
 * centre. Pixels inside the inner radius are copied unchanged. The blur is a box blur done in two
 * passes: a horizontal pass into one buffer, then a vertical pass over that result. shadeBitmap
 * keeps the centre, the lookup tables and the running sums on a scratch instance. sumRow and
 * sumColumn fill in the sums, and the caller reads them right after each call. On any exception it
 * prints the stack trace and returns null.
 */
package jp.ralrarel.android;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapEffector{


	public static final Bitmap shadeBitmap(Bitmap bitmap, double center_p_x, double center_p_y, double inner_r_p, double outer_r_p, int ryudo, int size){
		Bitmap bitmap_new;
		try{
			bitmap_new = bitmap.copy(Bitmap.Config.ARGB_8888, true);

			int width;
			int height;
			int l;
			int x;
			int y;
			int z;
			int size_z;
			double inner_r;
			double outer_r;


			width = bitmap.getWidth();
			height = bitmap.getHeight();
			l = width * height;

			int pointer;
			int pixels_source[] = new int[l];
			int pixels_target[] = new int[l];
			int pixels_target2[] = new int[l];

			BitmapEffector b_ef = new BitmapEffector();

			bitmap.getPixels(pixels_source, 0, width, 0, 0, width, height);
			// Positions are scaled as if the image sat centred in a square whose side is its
			// longer edge. Example: 400x300 with centre 0.5,0.5 gives center_x=200 and
			// center_y=200-50=150. A radius fraction of 1.0 means half of the longer edge.
			if(width > height){
				b_ef.center_x = (int)(width * center_p_x);
				b_ef.center_y = (int)(width * center_p_y - ((width - height) / 2));
				inner_r = (width * inner_r_p) / 2;
				outer_r = (width * outer_r_p) / 2;
			}else{
				b_ef.center_x = (int)(height * center_p_x - ((height - width) / 2));
				b_ef.center_y = (int)(height * center_p_y);
				inner_r = (height * inner_r_p) / 2;
				outer_r = (height * outer_r_p) / 2;
			}


			b_ef.s_array = new int[ryudo + 1];
			b_ef.r2_array = new int[ryudo + 1];

			double tempr;
			double temp;

			// Builds the step tables. Example: ryudo 4, size 8, inner 100 and outer 300 give blur
			// radii 0,2,4,6,8 and distance limits 100,150,200,250,300, stored squared.
			for(z = 0; z <= ryudo; z++){
				b_ef.s_array[z] = (int)((1.0 * size / ryudo) * z);
				tempr = 1.0 * (outer_r - inner_r) / ryudo;
				temp = tempr * z + inner_r;
				b_ef.r2_array[z] = (int)Math.pow(temp, 2);
			}

			// horizontal blur pass
			for(y = 0; y < height; y++){
				for(x = 0; x < width; x++){
					pointer = x + y * width;
					size_z = b_ef.get_size(x, y);

					if(size_z > 0){

						b_ef.sumRow(width, height, x, y, pixels_source, pointer, size_z);
						// Each output is the mean of only those window pixels that lie inside the
						// row. Alpha is forced to 255 wherever blur applies.
						pixels_target[pointer] = Color.argb(255, (int)(b_ef.summaryRed / b_ef.availablePixelCount), (int)(b_ef.summaryGreen / b_ef.availablePixelCount), (int)(b_ef.summaryBlue / b_ef.availablePixelCount));
					}else{
						pixels_target[pointer] = pixels_source[pointer];
					}
				}
			}


			// vertical blur pass
			for(y = 0; y < height; y++){
				for(x = 0; x < width; x++){
					pointer = x + y * width;
					size_z = b_ef.get_size(x, y);

					if(size_z > 0){
						// This pass reads pixels_target, the horizontal result, so the two passes
						// together give a square box average.
						b_ef.sumColumn(width, height, x, y, pixels_target, pointer, size_z);
						pixels_target2[pointer] = Color.argb(255, (int)(b_ef.summaryRed / b_ef.availablePixelCount), (int)(b_ef.summaryGreen / b_ef.availablePixelCount), (int)(b_ef.summaryBlue / b_ef.availablePixelCount));
					}else{
						pixels_target2[pointer] = pixels_target[pointer];
					}
				}
			}
			bitmap_new.setPixels(pixels_target2, 0, width, 0, 0, width, height);



			return bitmap_new;

		}catch (Exception exception){
			exception.printStackTrace();
		}
		return null;
	}
	/**
	 * This is scratch state used by one shadeBitmap call. The four sums are reset at the start of
	 * each sumRow or sumColumn call.
	 */
	int center_x;
	int center_y;
	int s_array[];
	int r2_array[];
		public int availablePixelCount;
		public int summaryRed;
		public int summaryGreen;
		public int summaryBlue;

	// blur radius for a pixel, chosen by its squared distance from the center
	private int get_size(int x, int y){
		int r;

		r = (x - center_x) * (x - center_x) + (y - center_y) * (y - center_y);

		int i;
		for(i = 0; i < r2_array.length; i++){
			if(r < r2_array[i])return s_array[i];
		}
		return s_array[r2_array.length - 1];
	}

	public void sumRow(int width, int height, int x, int y, int pixels_source[], int offset, int size){
		availablePixelCount = 0;
		summaryRed = 0;
		summaryGreen = 0;
		summaryBlue = 0;

		for(int i = -1 * size; i <= size; i++){
			// The bounds check keeps offset+i inside the current row. Near an edge, fewer samples
			// are averaged.
			if(((x + i) >= 0) && ((x + i) < width)){
				int pixel = pixels_source[offset + i];

				summaryRed += pixel >>> 16 & 0xff;
			summaryGreen += pixel >>> 8 & 0xff;
			summaryBlue += pixel & 0xff;
			availablePixelCount++;
			}
		}

	}

	public void sumColumn(int width, int height, int x, int y, int pixels_source[], int offset, int size){
		availablePixelCount = 0;
		summaryRed = 0;
		summaryGreen = 0;
		summaryBlue = 0;

		for(int i = -1 * size; i <= size; i++){
			if(((y + i) >= 0) && ((y + i) < height)){
				// Steps of width move one row up or down in the same column.
				int pixel = pixels_source[offset + i * width];
				summaryRed += pixel >>> 16 & 0xff;
			summaryGreen += pixel >>> 8 & 0xff;
			summaryBlue += pixel & 0xff;
			availablePixelCount++;
			}
		}
	}

}
