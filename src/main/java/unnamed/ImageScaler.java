package unnamed;

// Scales an image to fit a target size, keeping its aspect ratio,
// by area-weighted blending of pixels.
public final class ImageScaler {
	private ImageScaler() { }  // all-static class
	
	// Adds pixelB's channels, weighted by startA / factor, to pixelA's;
	// each channel is clamped at 255.
	private static final int blendPixel(int pixelA, int pixelB, int startA, int factor) {
		int a = 0, r = 0, g = 0, b = 0;
		
		a = pixelA >>> 24;
		r = (pixelA >>> 16) & 0xff;
		g = (pixelA >>> 8) & 0xff;
		b = pixelA & 0xff;
		
		int a2 = (pixelB >>> 24);  // source pixel
		int r2 = (pixelB >>> 16) & 0xff;
		int g2 = (pixelB >>> 8) & 0xff;
		int b2 = pixelB & 0xff;

		// Adding half the factor rounds to nearest: channel 200 with startA 4096 and factor 16384
		// adds (819200 + 8192) / 16384 = 50.
		int half = factor / 2;
		a = Math.min(0xff, a + ((a2 * startA + half) / factor));
		r = Math.min(0xff, r + ((r2 * startA + half) / factor));
		g = Math.min(0xff, g + ((g2 * startA + half) / factor));
		b = Math.min(0xff, b + ((b2 * startA + half) / factor));

		return (a << 24) | (r << 16) | (g << 8) | b;
	}
	
	/**
	 * Fits image inside targetWidth by targetHeight keeping its aspect, so the result may be
	 * smaller on one side. Source sides must be nonzero or the divisions throw.
	 */
	public static final int[] scaleImage(PixelImage image, 
			int targetWidth, int targetHeight) {
		int srcBitmapWidth = image.getWidth();
		int srcBitmapHeight = image.getHeight();
		
		int dstBitmapWidth = targetWidth;
		int dstBitmapHeight = targetHeight;
		int scaling = 16384;  // fixed-point scale
				
		// Determine actual target bitmap size for correct aspect ratio
		if (dstBitmapWidth * scaling / srcBitmapWidth < 
				dstBitmapHeight * scaling / srcBitmapHeight) {
			// Example: 200x100 into 100x100 compares 8192 with 16384, so the height drops to 100 *
			// 100 / 200 = 50.
			dstBitmapHeight = dstBitmapWidth * srcBitmapHeight / srcBitmapWidth;
		} else {
			// Integer division can bring a side to 0 for very thin images; the check below then
			// returns an all-zero array sized to the source, not the target.
			dstBitmapWidth = dstBitmapHeight * srcBitmapWidth / srcBitmapHeight;
		}
		
		// Nothing left to do if the destination is actually empty
		if (dstBitmapWidth == 0 || dstBitmapHeight == 0)
			return new int[srcBitmapWidth * srcBitmapHeight];
		
		// Source and destination buffers
		int[] dstBuffer = new int[dstBitmapWidth * dstBitmapHeight];
		int[] srcBuffer = new int[srcBitmapWidth * srcBitmapHeight];

		image.readPixels(srcBuffer, 0, 0, srcBitmapWidth, srcBitmapHeight);  // snapshot of original 
		
		// Reverse the roles of destination and source when upscaling, so the loops
		// always run over the larger image.
		int[] src = null, dst = null;  // data buffers
		int srcW = 0, srcH = 0, dstW = 0, dstH = 0;  // dimensions
		// Aspect is kept, so comparing widths decides the direction. Both branches write into
		// dstBuffer: downscaling through dst, upscaling through src.
		if (srcBitmapWidth > dstBitmapWidth) {  // destination is downscaled for final output
			src = srcBuffer;
			srcW = srcBitmapWidth;
			srcH = srcBitmapHeight;
			dst = dstBuffer;
			dstW = dstBitmapWidth;
			dstH = dstBitmapHeight;
		} else {  // destination is bigger, so iterate over it
			src = dstBuffer;
			srcW = dstBitmapWidth;
			srcH = dstBitmapHeight;
			dst = srcBuffer;
			dstW = srcBitmapWidth;
			dstH = srcBitmapHeight;
		}
		
		// Parameters for the algorithm 
		int currentImageRegionEndX   = 0;  // scale coordinate that marks the right edge of the subregion
		int currentOriginalPixelIndexX = 0;  // x index of pixel within region
		
		// Each image's extent maps onto 0..16384; this is the lower edge of the first row of cells
		// of the smaller image.
		int currentImageRegionY = scaling / dstH;  // scale coordinate that marks the bottom edge of the subregion
		int currentOriginalPixelIndexY = 0;  // y index of pixel within region 
		int currentOriginalPixelIntersectionScaledX = 0;
		
		int currentOriginalPixelIntersectionScaledY = 0;
		
		for (int y = 0; y < srcH; y++) {
			currentOriginalPixelIntersectionScaledY = (scaling * y) / srcH;
			int nextCurrentOriginalPixelIntersectionScaledY = (scaling * (y + 1)) / srcH;
			
			int pixelPercentage1Y = 0;  // number of y subpixels from the source image
			int pixelPercentage2Y = scaling / srcH;  // ditto
			
			currentImageRegionEndX = scaling / dstW;
			currentOriginalPixelIndexX = 0;
			
			// A loop pixel covers 16384 * y / srcH up to 16384 * (y + 1) / srcH. When it crosses a
			// cell edge, the part before goes to the previous cell (the index - 1 slots) and the
			// part after to the next; otherwise only the second parts are nonzero and the whole
			// pixel goes to the current cell.
			if (nextCurrentOriginalPixelIntersectionScaledY > currentImageRegionY) {
				pixelPercentage1Y = currentImageRegionY - currentOriginalPixelIntersectionScaledY;
				pixelPercentage2Y = nextCurrentOriginalPixelIntersectionScaledY - currentImageRegionY;
				currentOriginalPixelIndexY++;
				currentImageRegionY = (scaling * (currentOriginalPixelIndexY + 1)) / dstH;
			}
			
			for (int x = 0; x < srcW; x++) {
				currentOriginalPixelIntersectionScaledX = (scaling * x) / srcW;
				int nextCurrentOriginalPixelIntersectionScaledX = (scaling * (x + 1)) / srcW;
				
				int pixelPercentage1X = 0;  // number of x subpixels from the source image
				int pixelPercentage2X = scaling / srcW;  // ditto
				
				if (nextCurrentOriginalPixelIntersectionScaledX > currentImageRegionEndX) {
					pixelPercentage1X = currentImageRegionEndX - currentOriginalPixelIntersectionScaledX;
					pixelPercentage2X = nextCurrentOriginalPixelIntersectionScaledX - currentImageRegionEndX;
					currentOriginalPixelIndexX++;
					currentImageRegionEndX = (scaling * (currentOriginalPixelIndexX + 1)) / dstW;
				}
				
				// Weights are overlap areas over one smaller-image cell. Example: 256x256 down to
				// 128x128 gives factor 128 * 128 = 16384 and each source pixel 64 * 64 = 4096, so
				// four pixels fill one output pixel.
				if (srcBitmapWidth > dstBitmapWidth) {
					if (pixelPercentage1Y != 0 && pixelPercentage1X != 0) {
						dst[currentOriginalPixelIndexX - 1 + 
						    dstW * (currentOriginalPixelIndexY - 1)] =
							blendPixel(dst[currentOriginalPixelIndexX - 1 + 
							               dstW * (currentOriginalPixelIndexY - 1)] , 
							               src[x + srcW * y], 
							pixelPercentage1Y * pixelPercentage1X, 
							scaling / dstW * (scaling / dstH));
					}

					if (pixelPercentage2Y != 0 && pixelPercentage1X != 0) {
						dst[currentOriginalPixelIndexX - 1 + 
						    dstW * currentOriginalPixelIndexY] =
							blendPixel(dst[currentOriginalPixelIndexX - 1 + 
							               dstW * currentOriginalPixelIndexY] , 
							src[x + srcW * y], 
							pixelPercentage2Y * pixelPercentage1X, 
							scaling / dstW * (scaling / dstH));
					}

					if (pixelPercentage2Y != 0 && pixelPercentage2X != 0) {
						dst[currentOriginalPixelIndexX + 
						    dstW * currentOriginalPixelIndexY] =
							blendPixel(dst[currentOriginalPixelIndexX + 
							               dstW * currentOriginalPixelIndexY] , 
							src[x + srcW * y], 
							pixelPercentage2Y * pixelPercentage2X, 
							scaling / dstW * (scaling / dstH));
					}

					if (pixelPercentage1Y != 0 && pixelPercentage2X != 0) {
						dst[currentOriginalPixelIndexX + 
						    dstW * (currentOriginalPixelIndexY - 1)] =
							blendPixel(dst[currentOriginalPixelIndexX + 
							               dstW * (currentOriginalPixelIndexY - 1)] , 
							src[x + srcW * y], 
							pixelPercentage1Y * pixelPercentage2X, 
							scaling / dstW * (scaling / dstH));
					}
				} else {
					// Upscaling: each larger-image pixel takes from the smaller-image cells it
					// overlaps, weighted against its own cell area.
					if (pixelPercentage1Y != 0 && pixelPercentage1X != 0) {
						src[x + srcW * y] =
							blendPixel(src[x + srcW * y] , 
							dst[currentOriginalPixelIndexX - 1 + 
							    dstW * (currentOriginalPixelIndexY - 1)], 
							pixelPercentage1Y * pixelPercentage1X, 
							scaling / srcW * (scaling / srcH));
					}

					if (pixelPercentage2Y != 0 && pixelPercentage1X != 0) {
						src[x + srcW * y] =
							blendPixel(src[x + srcW * y] , 
							dst[currentOriginalPixelIndexX - 1 + 
							    dstW * currentOriginalPixelIndexY], 
							pixelPercentage2Y * pixelPercentage1X, 
							scaling / srcW * (scaling / srcH));
					}

					if (pixelPercentage2Y != 0 && pixelPercentage2X != 0) {
						src[x + srcW * y] =
							blendPixel(src[x + srcW * y] , 
							dst[currentOriginalPixelIndexX + 
							    dstW * currentOriginalPixelIndexY], 
							pixelPercentage2Y * pixelPercentage2X, 
							scaling / srcW * (scaling / srcH));
					}

					if (pixelPercentage1Y != 0 && pixelPercentage2X != 0) {
						src[x + srcW * y] =
							blendPixel(src[x + srcW * y] , 
							dst[currentOriginalPixelIndexX + 
							    dstW * (currentOriginalPixelIndexY - 1)], 
							pixelPercentage1Y * pixelPercentage2X, 
							scaling / srcW * (scaling / srcH));
					}
				}
			}
		}
		
		return dstBuffer;
	}
}
