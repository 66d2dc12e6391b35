/*
 * Wraps a MIDP Image and, for images it creates itself, a Graphics to draw on it. An instance can
 * wrap an Image, allocate a blank one, decode encoded bytes (shrinking to at most 320 pixels wide)
 * or build one from ARGB ints. convertToBytes, drawScaledTo and sendFrame fetch rows in horizontal
 * strips whose count chunkCount sets from free memory. Only allocate sets graphics, so setColor,
 * writePixels, drawPoint and drawLine, and drawScaledTo's target, need an instance built blank or
 * through loadFromBytes.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage {

    private Image image;
    /**
     * Set only by allocate; it stays null for wrapped, raw-decoded or ARGB-built images.
     */
    private Graphics graphics;
    private int width;
    private int height;

    /**
     * Creates a mutable blank image, the only kind Image.getGraphics accepts, and clips drawing to
     * its whole area.
     */
    private final void allocate(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.image = Image.createImage(this.width, this.height);
        this.graphics = this.image.getGraphics();
        this.graphics.setClip(0, 0, width, height);
    }

    /**
     * Splits each of the first numPixels ints of pixels into alpha, red, green and blue bytes;
     * 0xFF102030 becomes FF 10 20 30.
     */
    public final static byte[] packArgbToBytes(final int[] pixels,
                                               final int firstPixel,
                                               final int numPixels) {
        final byte[] bytes = new byte[numPixels * 4];
        int writeOffset = 0;
        int loopPixel = 0;
        int writePixel = 0;

        while (writeOffset < numPixels) {
            // The signed shift fills with the sign bit, but the byte cast keeps only the low eight
            // bits, so alpha 0xFF still comes out as 0xFF.
            bytes[writePixel] = (byte) ((pixels[loopPixel] & 0xff000000) >> 24);
            bytes[writePixel + 1] = (byte) ((pixels[loopPixel] >>> 16) & 0xff);
            bytes[writePixel + 2] = (byte) ((pixels[loopPixel] >>> 8) & 0xff);
            bytes[writePixel + 3] = (byte) (pixels[loopPixel] & 0xff);
            writePixel += 4;
            loopPixel++;
            writeOffset++;
        }

        return bytes;
    }

    private static int chunkCount(final int width,
                                  final int height) {
        // Four bytes per ARGB pixel of one full image.
        final long bytesNeeded = width * height * 4;
        // Sets 200000 bytes of free memory aside; with less than that free, the method throws.
        final long memoryAvailable =
                Runtime.getRuntime().freeMemory() - 200000;

        if (memoryAvailable < 0) {
            throw new IllegalStateException("Out of Memory");
        }

        // Example: width 320, height 240 and 1000000 bytes free give 307200 / 800000 + 1 = 1. That
        // is raised to 3, then to 4, which divides 240 and is even. It never exceeds height.
        int numChunks = Math.min(height, Math.max(3, (int) (bytesNeeded / memoryAvailable + 1)));

        // Takes the first even divisor of height from the starting count on, or else height
        // itself, one row a strip, as for an odd height.
        while (numChunks < height && ((height % numChunks != 0) ||
                (numChunks % 2 != 0))) {
            numChunks++;
        }
        return numChunks;
    }

    /**
     * An Image is wrapped as it is, without a Graphics; any other object gives a 1x1 blank image.
     */
    public PixelImage(final Object o) {
        if (o instanceof Image) {
            this.width = ((Image) o).getWidth();
            this.height = ((Image) o).getHeight();
            this.image = (Image) o;
        } else {
            this.allocate(1, 1);
        }
    }

    public PixelImage(final int width,
                      final int height) {
        allocate(width, height);
    }

    public PixelImage(final byte[] rawImageData,
                      final boolean hasAlpha) {
        this(rawImageData, 0, hasAlpha);
    }

    /**
     * With isRawImage true, the bytes from frameOffset are decoded as one image; otherwise
     * loadFromBytes decodes them from offset 0 and may shrink them, replacing the 10x10 image
     * allocated first.
     */
    public PixelImage(final byte[] imageData,
                      final int frameOffset,
                      final boolean isRawImage) {

        if (isRawImage) {
            this.image = Image.createImage(imageData,
                    frameOffset,
                    imageData.length - frameOffset);

        } else {
            allocate(10, 10);
            loadFromBytes(imageData);
        }

        // Width and height are read back from the image, covering both paths.
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    /**
     * Builds an immutable image from ARGB ints with alpha kept.
     */
    public PixelImage(final int[] pixels,
                      final int width,
                      final int height) {
        this.image = Image.createRGBImage(
                pixels, width, height, true);

        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    public final Object getImage() {
        return this.image;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setColor(final int rgb) {
        this.graphics.setColor(rgb);
    }

    /**
     * Picks the smallest step that divides both dimensions and brings the width to 320 or less,
     * then keeps every step-th pixel of every step-th row. For 1000x750, step 2 leaves 500 wide, 3
     * and 4 do not divide both, and 5 gives 200x150.
     */
    private void loadFromBytes(final byte[] imageData) {
        Image source = Image.createImage(imageData, 0, imageData.length);
        int skip = 1;

        while ((source.getWidth() / skip > 320) ||
                (source.getWidth() / skip * skip != source.getWidth()) ||
                (source.getHeight() / skip * skip != source.getHeight())) {
            skip++;
        }

        allocate(source.getWidth() / skip, source.getHeight() / skip);
        final int[] triplets = new int[source.getWidth()];

        for (int outputY = 0; outputY < height; outputY++) {
            source.getRGB(triplets, 0, source.getWidth(), 0,
                    outputY * skip, source.getWidth(), 1);

            // Compacting in place works because each write goes to inputX / skip, never past the
            // inputX being read.
            for (int inputX = 0; inputX < source.getWidth(); inputX += skip) {
                triplets[inputX / skip] = triplets[inputX];
            }

            // Drawn with alpha processing, so transparent source pixels leave the blank
            // destination showing.
            this.graphics.drawRGB(triplets, 0, width,
                    0, outputY, width, 1, true);
        }
    }

    /**
     * Returns one byte per pixel for the desiredWidth x desiredHeight area at startX, startY, and
     * reports that size through realSize. Because chunkCount returns a divisor of desiredHeight,
     * the strips cover every requested row.
     */
    public final byte[] convertToBytes(final int startX,
                                       final int startY,
                                       final int desiredWidth,
                                       final int desiredHeight,
                                       final Bounds realSize) {
        final int chunks = chunkCount(this.width, desiredHeight),
                segHei = desiredHeight / chunks,
                bytesArray = desiredWidth * desiredHeight,
                padding = this.width - desiredWidth;

        int yPos = startY,
                offset = 0;

        final byte[] bytes = new byte[bytesArray];
        // Holds one strip of full-width rows and is reused for every chunk.
        final int[] rgbBuf = new int[segHei * this.width];

        for (int chunk = 0; chunk < chunks; chunk++) {
            this.image.getRGB(rgbBuf, 0, this.width, 0, yPos, this.width, segHei);
            int chunkHei = 0, readIndex = startX;

            while (chunkHei < segHei) {
                int chunkWidth = 0;

                while (chunkWidth < desiredWidth) {
                    // Sums range from 0 for black to 31 + 63 + 31 = 125 for white, so every value
                    // fits a signed byte without wrapping.
                    final int composite = rgbBuf[readIndex++];

                    // sum of the top 5 blue, 6 green and 5 red bits
                    bytes[offset++] =
                            (byte) (((composite >> 3) & 0x1f) +
                                    ((composite >> 10) & 0x3f) +
                                    ((composite >> 19) & 0x1f));
                    chunkWidth++;
                }

                // After desiredWidth pixels, adding width - desiredWidth lands on column startX of
                // the next row in the strip.
                readIndex += padding;
                chunkHei++;
            }

            yPos += segHei;
        }

        realSize.width = desiredWidth;
        realSize.height = desiredHeight;
        return bytes;
    }

    /**
     * Copies every boxX-th pixel of every boxY-th row of the desiredWidth x desiredHeight area at
     * sourceX, sourceY into target from its top-left corner. The steps are the ratio of the area
     * to the target, never below 1. For example, a 320x240 area into a 160x120 target samples
     * every second pixel of every second row.
     */
    public final void drawScaledTo(final int sourceX,
                                   final int sourceY,
                                   final int desiredWidth,
                                   final int desiredHeight,
                                   final PixelImage target) {
        if (target == null) {
            return;
        }

        final int chunks = chunkCount(this.width, desiredHeight),
                segHei = desiredHeight / chunks,
                boxX = Math.max(1, desiredWidth / target.width),
                boxY = Math.max(1, desiredHeight / target.height),
                read = segHei * this.width,
                write = (segHei * desiredWidth) / boxX / boxY;

        final int[] rgbBufRead = new int[read];
        final int[] rgbBufWrite = new int[write];
        // After a sampled row, big has moved desiredWidth past its start when boxX divides
        // desiredWidth; rowSkip returns to sourceX on the next row and passes boxY - 1 more rows.
        // With width 320, desiredWidth 320 and boxY 2, it is 320, which skips one row.
        int rowSkip = this.width - desiredWidth + (this.width * (boxY - 1));

        for (int chunk = 0; chunk < chunks; chunk++) {
            int chunkHei = 0,
                    bigWrite = 0,
                    yPos = sourceY + (chunk * segHei),
                    big = sourceX;

            // read the source
            this.image.getRGB(rgbBufRead, 0, this.width, 0,
                    yPos, this.width, segHei);

            while (chunkHei < segHei) {
                int chunkWid = 0;

                while (chunkWid < desiredWidth) {
                    rgbBufWrite[bigWrite++] = rgbBufRead[big];
                    chunkWid += boxX;
                    big += boxX;
                }

                // chunkHei advances by boxY, so segHei / boxY rows are sampled per strip when boxY
                // divides segHei.
                chunkHei += boxY;
                big += rowSkip;
            }

            // Each strip lands at its scaled row, chunk * segHei / boxY, in the target,
            // desiredWidth / boxX pixels wide.
            target.writePixels(
                    0, (chunk * segHei) / boxY,
                    desiredWidth / boxX, segHei / boxY, rgbBufWrite);
        }
    }

    /**
     * Reads rows from y_start into pixels starting at index 0, with this image's width as the row
     * stride; with no image it throws IllegalStateException.
     */
    public final synchronized void readPixels(final int[] pixels,
                                              final int offset,
                                              final int y_start,
                                              final int width,
                                              final int height) {
        if (this.image == null) {
            throw new IllegalStateException();
        }

        this.image.getRGB(pixels, 0, this.width, 0,
                y_start, width, height);
    }

    /**
     * Draws rows at the left edge from y_start with this image's width as the row stride, so
     * newTexture rows must be laid out that wide.
     */
    public final synchronized void writePixels(final int x,
                                               final int y_start,
                                               final int width,
                                               final int height,
                                               final int[] newTexture) {
        this.graphics.drawRGB(newTexture, 0, this.width,
                0, y_start, width, height, true);
    }

    /**
     * Restores the previous color, so a color chosen with setColor for later drawLine calls
     * survives.
     */
    public final synchronized void drawPoint(final int x,
                                             final int y,
                                             final int rgb) {
        final int oldColor = this.graphics.getColor();

        this.graphics.setColor(rgb);
        this.graphics.drawLine(x, y, x, y);
        this.graphics.setColor(oldColor);
    }

    /**
     * Draws in the current Graphics color, as set by setColor.
     */
    public final void drawLine(final int x1,
                               final int y1,
                               final int x2,
                               final int y2) {

        this.graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Writes "name value" header lines, then a blank line, then width * height * 4 bytes of ARGB,
     * row by row. bounds needs at least six entries. The stream is closed even when a write
     * fails.
     */
    public final synchronized void sendFrame(final OutputStream output,
                                             final String phoneModel,
                                             final int[] bounds)
            throws IOException {
        if (output == null) {
            return;
        }

        try {

            final String[] streamHeaders = {
                    new StringBuffer().append(
                            "phone_model ").append(
                            phoneModel).toString(),
                    "transforms 40",
                    "feedback_type 0",
                    new StringBuffer().append(
                            "width ").append(this.width).toString(),
                    new StringBuffer().append(
                            "height ").append(this.height).toString(),
                    new StringBuffer().append(
                            "dst_x ").append(bounds[0]).toString(),
                    new StringBuffer().append(
                            "dst_y ").append(bounds[1]).toString(),
                    new StringBuffer().append(
                            "dst_width ").append(bounds[2]).toString(),
                    new StringBuffer().append(
                            "dst_height ").append(bounds[3]).toString(),
                    "type CV_ARGB32",
                    new StringBuffer().append(
                            "trgt_width ").append(bounds[4]).toString(),
                    new StringBuffer().append(
                            "trgt_height ").append(bounds[5]).toString()
            };

            final int numResp = streamHeaders.length;

            for (int h = 0; h < numResp; h++) {
                output.write(new StringBuffer().append(
                        streamHeaders[h]).append('\n').toString().getBytes());

                // Each header line ends with '\n' and is flushed on its own.
                output.flush();
            }

            // A blank line separates the headers from the pixel data.
            output.write('\n');
            // Since chunkCount divides height, the strips cover every row, and the payload is
            // width * height * 4 bytes; 240x320 gives 307200.
            final int chunks = chunkCount(this.width, this.height),
                    segment_height = this.height / chunks;
            final int[] buf = new int[segment_height * this.width];

            for (int chunk = 0; chunk < chunks; chunk++) {
                this.readPixels(buf, 0,
                        chunk * segment_height,
                        this.width,
                        segment_height);

                // Each strip is packed and written whole, then flushed before the next strip is
                // read.
                final byte[] data = PixelImage.packArgbToBytes(
                        buf, 0, buf.length);
                output.write(data);
                output.flush();
            }

        } finally {
            // Closed in finally, so the caller's stream is closed on success and on failure.
            output.close();
        }
    }
}
