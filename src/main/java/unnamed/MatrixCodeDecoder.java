/*
 * Finds and decodes a 2-D code in one camera frame. decode() paints the frame on the preview and
 * thresholds the centred crop into pixels, where each of the eight bits of a byte is a separate
 * dark/light plane. It then hands each plane in turn to the AztecDecoder, MatrixDetector and
 * QrDecoder objects, each built with a reference to this decoder. The result in the ResultBuffer
 * becomes a flags value, a coloured preview overlay and a screen event. init() must run before
 * decode(), and again after release().
 */
package unnamed;

import com.ixbemex.mobileaccessor.j2me.full.MainScreen;

public final class MatrixCodeDecoder {
    private MainScreen screen;
    private PixelImage preview;
    private int scaleFactor;
    /**
     * Percent darkness margins, one per bit plane: plane k marks a pixel when it is more than
     * sampleWeights[k] percent darker than the local mean (see the thresholds in decode).
     */
    private static final int[] sampleWeights = { 12, 3, 15, 9, 4, 20, 6, 2 };
    private byte[] sourceData;
    private int frameWidth;
    private int cropX;
    private int cropY;
    public int width;
    public int height;
    /**
     * One byte per crop pixel, row-major with stride width; bit k is set when plane k judged the
     * pixel dark.
     */
    public byte[] pixels;
    private short[] colThresholds;
    private short[] rowThresholds;
    /**
     * Four times the width; followPath stores a path's points within the first capacity entries of
     * its array, so pathBuffer and scratchBuffer have that length.
     */
    public int capacity;
    public int[] pathBuffer;
    public int[] scratchBuffer;
    private AztecDecoder aztecDecoder;
    private MatrixDetector matrixDetector;
    private QrDecoder qrDecoder;
    /**
     * Built once and rethrown whenever the frame cannot be converted, so an abort allocates
     * nothing.
     */
    private InterruptedException abortException;
    private boolean aborted;
    /**
     * Static, so every instance shares the offsets set by the latest init(). After init, DY[d] is
     * the index offset of neighbour d clockwise from up-left (up-left, up, up-right, right,
     * down-right, down, down-left, left), and DX[d] turns neighbour d into neighbour d+1; e.g.
     * up-right 1-w plus DX[2]=w gives right, 1.
     */
    private static final int[] DX = { 1, 1, 0, 0, -1, -1, 0, 0 };
    private static final int[] DY = { 0, 0, 0, 1, 0, 0, 0, -1 };

    public MatrixCodeDecoder(MainScreen screen) {
        this.abortException = new InterruptedException("Aborted");
        this.screen = screen;
    }

    /**
     * frameHeight is not read here. frameWidth is the full-frame stride used by sampleAt, and
     * (cropX, cropY) is the crop origin.
     */
    public final void init(int frameWidth, int frameHeight, int cropX, int cropY, int w, int h, PixelImage preview) {
        this.frameWidth = frameWidth;
        this.cropX = cropX;
        this.cropY = cropY;
        this.width = w;
        this.height = h;
        this.colThresholds = new short[w];
        this.rowThresholds = new short[h];
        this.pixels = new byte[w * h];
        this.capacity = w * 4;
        this.pathBuffer = new int[this.capacity];
        this.scratchBuffer = new int[this.capacity];
        // The detectors are rebuilt on every init, so none keeps buffers sized for an earlier
        // crop.
        this.aztecDecoder = new AztecDecoder(this);
        this.matrixDetector = new MatrixDetector(this);
        this.matrixDetector.init();
        this.qrDecoder = new QrDecoder(this);
        this.qrDecoder.allocateBuffers();
        this.preview = preview;
        if (this.preview != null) {
            // Integer shrink from crop to preview coordinates: a 320-wide crop on a 160-wide
            // preview gives 2, and a preview wider than the crop gives 1, never 0.
            this.scaleFactor = Math.max(1, w / this.preview.getWidth());
        }
        // Fills the width-dependent entries of the neighbour tables described at DX and DY.
        DX[2] = w;
        DX[3] = w;
        DX[6] = w * -1;
        DX[7] = w * -1;
        DY[0] = 0 - 1 - w;
        DY[1] = w * -1;
        DY[2] = 1 - w;
        DY[4] = w + 1;
        DY[5] = w;
        DY[6] = w - 1;
    }

    /**
     * Drops every buffer and helper; decode() cannot run again until init() rebuilds them.
     */
    public final void release() {
        this.colThresholds = null;
        this.rowThresholds = null;
        this.preview = null;
        this.sourceData = null;
        this.pixels = null;
        this.pathBuffer = null;
        this.scratchBuffer = null;
        this.aztecDecoder = null;
        this.matrixDetector = null;
        this.qrDecoder = null;
    }

    public final void decode(PixelImage im, final int flags, final ResultBuffer out) throws InterruptedException {
        int status = -1;
        // 4 means nothing was found; a detector that succeeds overwrites it.
        out.errorCode = 4;
        this.aborted = false;
        // The preview first shows the raw frame, and is repainted again after the overlay is
        // drawn.
        im.drawScaledTo(this.cropX, this.cropY, this.width, this.height, this.preview);
        this.screen.handleEvent((byte) 8, this.preview);
        final Bounds ib = new Bounds();
        this.sourceData = im.convertToBytes(this.cropX, this.cropY, this.width, this.height, ib);
        if (this.sourceData == null) {
            // Ends decode before any detector runs.
            throw this.abortException;
        }
        // Clearing is required because both threshold passes OR their bits into the existing
        // bytes.
        for (int i = 0; i < this.pixels.length; ++i) {
            this.pixels[i] = 0;
        }
        byte[] data = this.sourceData;
        final int imStride = ib.width;
        final int imRows = ib.height;
        // Serpentine adaptive-threshold scan: each of the eight bit planes uses its own threshold weight.
        int span = this.width / 8;
        // Plane k sets a bit when thrk*gray < (avg+stored)<<8, i.e. gray <
        // (avg+stored)*(100-wk)/(200*span). With both averages near span times the mean, that
        // means gray below mean*(100-wk)/100; for weight 20 and mean 100 the bit is set when gray
        // is under 80.
        int thr0 = (span * 2 * 100 << 8) / (100 - sampleWeights[0]);
        int thr1 = (span * 2 * 100 << 8) / (100 - sampleWeights[1]);
        int thr2 = (span * 2 * 100 << 8) / (100 - sampleWeights[2]);
        int thr3 = (span * 2 * 100 << 8) / (100 - sampleWeights[3]);
        int thr4 = (span * 2 * 100 << 8) / (100 - sampleWeights[4]);
        int thr5 = (span * 2 * 100 << 8) / (100 - sampleWeights[5]);
        int thr6 = (span * 2 * 100 << 8) / (100 - sampleWeights[6]);
        int thr7 = (span * 2 * 100 << 8) / (100 - sampleWeights[7]);
        // avg * decay >>> 24 is roughly avg / span, so each average settles near span times the
        // mean grey level.
        int decay = 16777216 / span;
        int step = 1;
        int vStep = this.width;
        int vImStep = imStride;
        // The averages are shorts, so span * 255 must stay below 32768, which means width below
        // about 1024.
        short hAvg = 3056;
        int hPos = 1 + this.width;
        int rowEnd = this.width - 1;
        int scanEnd = this.width - 1 + this.width * (this.height - 2);
        // Starts at the centre of the converted buffer: half the spare rows down, half the spare
        // columns across, then one more row and column to skip the border. E.g. a 200-row,
        // 400-stride buffer with a 160x320 crop starts at 20*400 + 40 + 1 + 400.
        int hImPos = (imRows - this.height >> 1) * imStride + (imStride - this.width >> 1) + 1 + imStride;
        int vPos = 1 + this.width;
        int vImPos = hImPos;
        short vAvg = 3056;
        // colThresholds keeps the row pass's average reached at each column on the previous row,
        // and rowThresholds the column pass's average at each row of the previous column, so each
        // decision blends the running average with the one from the neighbouring line.
        for (int col = 0; col < this.width; ++col) {
            this.colThresholds[col] = 3056;
        }
        int x = 1;
        for (int row = 0; row < this.height; ++row) {
            this.rowThresholds[row] = 3056;
        }
        int y = 1;
        // The row pass and the column pass run in lock step from the same counters; the loop ends
        // when the row pass reaches the last interior row.
        while (hPos < scanEnd) {
            while (x != rowEnd) {
                byte hOld = this.pixels[hPos];
                byte vOld = this.pixels[vPos];
                int hGray = data[hImPos] & 0xFF;
                int vGray = data[vImPos] & 0xFF;
                hAvg += hGray - (hAvg * decay >>> 24);
                vAvg += vGray - (vAvg * decay >>> 24);
                // Running average plus the stored average for this column, scaled by 256 to match
                // the scaled thresholds.
                int hSum = hAvg + this.colThresholds[x] << 8;
                byte hBits = (byte) (hOld
                        | (thr0 * hGray < hSum ? 1 : 0) | (thr1 * hGray < hSum ? 2 : 0)
                        | (thr2 * hGray < hSum ? 4 : 0) | (thr3 * hGray < hSum ? 8 : 0)
                        | (thr4 * hGray < hSum ? 16 : 0) | (thr5 * hGray < hSum ? 32 : 0)
                        | (thr6 * hGray < hSum ? 64 : 0) | (thr7 * hGray < hSum ? 128 : 0));
                int vSum = vAvg + this.rowThresholds[y] << 8;
                byte vBits = (byte) (vOld
                        | (thr0 * vGray < vSum ? 1 : 0) | (thr1 * vGray < vSum ? 2 : 0)
                        | (thr2 * vGray < vSum ? 4 : 0) | (thr3 * vGray < vSum ? 8 : 0)
                        | (thr4 * vGray < vSum ? 16 : 0) | (thr5 * vGray < vSum ? 32 : 0)
                        | (thr6 * vGray < vSum ? 64 : 0) | (thr7 * vGray < vSum ? 128 : 0));
                // A bit set by either pass stays set, so a pixel counts as dark in a plane if the
                // row pass or the column pass judged it dark.
                this.pixels[hPos] = hBits;
                this.pixels[vPos] = vBits;
                this.colThresholds[x] = hAvg;
                this.rowThresholds[y] = vAvg;
                hPos += step;
                hImPos += step;
                vPos += vStep;
                vImPos += vImStep;
                x += step;
                y += step;
            }
            // Reverses direction for the next line; rowEnd lies width-2 steps further on, so each
            // sweep covers the interior columns only.
            step = -step;
            vStep = -vStep;
            rowEnd = x + step * (this.width - 2);
            // Moves to the next row and back one step, because the index already stands one past
            // the last pixel processed; the column pass likewise moves to the next column.
            hPos += step + this.width;
            vPos += vStep + 1;
            vImStep = -vImStep;
            hImPos += step + imStride;
            vImPos += vImStep + 1;
        }
        // Tries bit planes in index order and, within a plane, the three detectors in turn; the
        // first status of 0 stops the search, so later planes and detectors are skipped.
        for (int t = 0; status != 0 && t < 8; ++t) {
            int mask = 1 << t;
            if ((status = this.aztecDecoder.decode(mask, out)) != 0) {
                status = this.matrixDetector.detect(mask, out);
            }
            if (status != 0) {
                status = this.qrDecoder.detect(mask, out);
            }
        }
        // The caller's flags survive only when nothing was found (errorCode 4).
        int f = flags;
        // Codes 0 and 1 give 1, or 9 when bit 0x20 of data[2] is clear; 5 and 6 give 2; any other
        // code except 4 gives 4.
        if (out.errorCode == 0 || out.errorCode == 1) {
            f = 1;
            final int digit1 = (out.data[1] & 0x1) == 0x1 ? 1 : 0;
            final int bt1 = (out.data[2] >> 4 & 0xC) == 0xC ? 1 : 0;
            if (digit1 != 0 && bt1 != 0
                    && ((out.data[2] & 0x1F) << 16 | out.data[3] << 8 | out.data[4]) < 1679615
                    && (out.data[2] & 0x20) == 0x0) {
                f = 9;
            }
            if ((out.data[2] & 0x20) == 0x0) {
                f |= 0x8;
            }
        } else if (out.errorCode == 5 || out.errorCode == 6) {
            f = 2;
        } else if (out.errorCode != 4) {
            f = 4;
        }
        out.flags = f;
        if (this.preview != null) {
            int red = 0;
            int green = 0;
            final Point2 from = new Point2();
            final Point2 to = new Point2();
            // Overlay: a centre cross spanning the middle third each way, plus corner brackets
            // inset width/30 with arms width/8 long. The colour is green when flag bit 0x1 or 0x2
            // is set, yellow (0xFFFF00) when only 0x4 is, red otherwise.
            int inset = this.width / 30;
            if ((out.flags & 0x1) != 0x0) {
                green = 255;
            } else if ((out.flags & 0x2) != 0x0) {
                green = 255;
            } else {
                if ((out.flags & 0x4) != 0x0) {
                    green = 255;
                }
                red = 255;
            }
            this.preview.setColor(red << 16 | green << 8);
            from.x = this.width / 3;
            to.x = this.width * 2 / 3;
            from.y = this.height / 2;
            to.y = this.height / 2;
            this.reportLine(from, to);
            from.x = this.width / 2;
            to.x = this.width / 2;
            from.y = this.height / 3;
            to.y = this.height * 2 / 3;
            this.reportLine(from, to);
            from.x = inset;
            to.x = inset + this.width / 8;
            from.y = inset;
            to.y = inset;
            this.reportLine(from, to);
            from.x = inset;
            to.x = inset + this.width / 8;
            from.y = this.height - inset;
            to.y = this.height - inset;
            this.reportLine(from, to);
            from.x = this.width - inset - this.width / 8;
            to.x = this.width - inset;
            from.y = inset;
            to.y = inset;
            this.reportLine(from, to);
            from.x = this.width - inset - this.width / 8;
            to.x = this.width - inset;
            from.y = this.height - inset;
            to.y = this.height - inset;
            this.reportLine(from, to);
            from.x = inset;
            to.x = inset;
            from.y = inset;
            to.y = inset + this.width / 8;
            this.reportLine(from, to);
            from.x = this.width - inset;
            to.x = this.width - inset;
            from.y = inset;
            to.y = inset + this.width / 8;
            this.reportLine(from, to);
            from.x = inset;
            to.x = inset;
            from.y = this.height - inset - this.width / 8;
            to.y = this.height - inset;
            this.reportLine(from, to);
            from.x = this.width - inset;
            to.x = this.width - inset;
            from.y = this.height - inset - this.width / 8;
            to.y = this.height - inset;
            this.reportLine(from, to);
        }
        // This repaint shows the overlay; then the screen gets event 1 with the result, or event 2
        // with null when nothing was found.
        this.screen.handleEvent((byte) 8, this.preview);
        if (out.errorCode != 4) {
            this.screen.handleEvent((byte) 1, out);
        } else {
            this.screen.handleEvent((byte) 2, null);
        }
    }

    /**
     * scaleFactor is set only when init() got a preview, and it is only used behind the same null
     * check.
     */
    public final void reportPoint(final int x, final int y, final int c) {
        if (this.preview != null) {
            this.preview.drawPoint(x / this.scaleFactor, y / this.scaleFactor, c);
        }
    }

    /**
     * Same scaling and null check as reportPoint, applied to both end points.
     */
    private void reportLine(final Point2 from, final Point2 to) {
        if (this.preview != null) {
            this.preview.drawLine(from.x / this.scaleFactor, from.y / this.scaleFactor, to.x / this.scaleFactor, to.y / this.scaleFactor);
        }
    }

    final byte sampleAt(Point2 point) {
        // A buffer no larger than pixels is taken as already cropped with stride width. Otherwise
        // it is indexed as the full frame with stride frameWidth.
        if (this.sourceData.length <= this.pixels.length) {
            return this.sourceData[point.x + this.width * point.y];
        }
        return this.sourceData[this.cropX + this.frameWidth * this.cropY + point.x + this.frameWidth * point.y];
    }

    /**
     * Reads a bit from a row-major grid packed eight per byte, most significant bit first: with 10
     * columns, col 3 row 1 is bit index 13, i.e. byte 1 shifted right by 2.
     */
    static int getBit(final byte[] values, final int columns, final int col, final int row) {
        final int i = col + row * columns;
        return values[i / 8] >> 7 - i % 8 & 0x1;
    }

    /**
     * Reads count bits most significant first from bit index colRow[0] and advances that cursor;
     * e.g. with values[0]=0xB0 and cursor 0, count 3 gives 0b101 = 5 and leaves the cursor at 3.
     */
    static int readBits(final byte[] values, final int[] colRow, final int count) {
        int value = 0;
        for (int i = colRow[0]; i < colRow[0] + count; ++i) {
            value <<= 1;
            value |= (values[i / 8] >> 7 - i % 8 & 0x1);
        }
        colRow[0] += count;
        return value;
    }

    /**
     * Writes the bit getBit reads at the same position: nonzero set sets it, zero clears it, and
     * the other bits of the byte are kept.
     */
    static void setBit(final byte[] values, final int columns, final int col, final int row, final int set) {
        final int i = col + row * columns;
        if (set != 0) {
            values[i / 8] |= (byte)(1 << 7 - i % 8);
        }
        else {
            values[i / 8] &= (byte)(255 ^ 1 << 7 - i % 8);
        }
    }

    /**
     * Traces the outline of pixels having mask set, starting at start and turning clockwise
     * through the eight neighbours. Points go forward into points from capacity/2; npoints[0]
     * receives the first used index and the return value is the count, so the path is
     * points[npoints[0]] up to npoints[0]+count-1.
     */
    public final int followPath(int start, int[] points, int[] npoints, int mask) {
        int p = start;
        int np = this.capacity / 2;
        final int tpos = this.capacity;
        int dir = 2;
        points[np++] = p;
        while (true) {
            // Turns back two directions from the last move and walks the neighbours clockwise to
            // the first set one; odir is the neighbour just before the first one checked.
            final int odir = (dir + 6 - 1) % 8;
            dir = (dir + 6) % 8;
            p += MatrixCodeDecoder.DY[dir];
            while ((this.pixels[p] & mask) == 0x0 && dir != odir) {
                p += MatrixCodeDecoder.DX[dir];
                dir = (dir + 1) % 8;
            }
            // Stops on returning to start, when the scan reached odir, or when the forward half is
            // full.
            if (p == start || dir == odir || np == tpos) {
                break;
            }
            points[np++] = p;
        }
        // The forward half filled before closing: trace the other way from start, filling downward
        // from capacity/2-1 until meeting the last forward point or index 0, so the two halves
        // join.
        if (np == tpos) {
            p = start;
            np = this.capacity / 2 - 1;
            dir = 4;
            final int lastForward = points[tpos - 1];
            while (true) {
                final int odir = (dir + 3) % 8;
                dir = (dir + 2) % 8;
                p += MatrixCodeDecoder.DY[dir];
                while ((this.pixels[p] & mask) == 0x0 && dir != odir) {
                    // DX[(dir+3)%8] equals minus DX[dir-1], so this steps counter-clockwise from
                    // neighbour dir to dir-1.
                    p += MatrixCodeDecoder.DX[(dir + 4 - 1) % 8];
                    dir = (dir + 8 - 1) % 8;
                }
                if (p == lastForward || dir == odir || np < 0) {
                    break;
                }
                points[np--] = p;
            }
            npoints[0] = np + 1;
            return this.capacity - npoints[0];
        }
        npoints[0] = this.capacity / 2;
        return np - npoints[0];
    }

    /**
     * Applies a 3x3 projective matrix whose entries are scaled by 65536 (h[2][2] = 65536 from
     * computeHomography) and adds 1 to each coordinate. Returns 0 when the result lies inside the
     * crop, -1 otherwise; a zero denominator is bumped to 1 to avoid dividing by zero.
     */
    public final int mapPoint(final Point2 in, final int[][] h, final Point2 result) {
        int denom = h[2][0] * in.x + h[2][1] * in.y + h[2][2];
        if (denom == 0) {
            ++denom;
        }
        result.x = (h[0][0] * in.x + h[0][1] * in.y + h[0][2]) / denom + 1;
        result.y = (h[1][0] * in.x + h[1][1] * in.y + h[1][2]) / denom + 1;
        if (result.x >= 0 && result.y >= 0 && result.x < this.width && result.y < this.height) {
            return 0;
        }
        return -1;
    }

    /**
     * Builds the mapping that sends grid point (0,0) to cameraPoints[0], (worldPoints.x,0) to [1],
     * (0,worldPoints.y) to [3] and the opposite corner to [2], with entries scaled by 65536.
     * Returns -1 for a zero grid size or when edges 1-2 and 2-3 are parallel. Example: corners
     * (0,0),(10,0),(10,10),(0,10) with size 5x5 give h[0][0]=h[1][1]=131072 and other terms 0, so
     * mapPoint turns (2,3) into (5,7).
     */
    static int computeHomography(final Point2[] cameraPoints, final Point2 worldPoints, final int[][] homography) {
        final int w4 = cameraPoints[3].x - cameraPoints[2].x;
        final int dx3 = cameraPoints[2].x - cameraPoints[1].x;
        final int h4 = cameraPoints[3].y - cameraPoints[2].y;
        final int dy3 = cameraPoints[2].y - cameraPoints[1].y;
        final int denom = w4 * dy3 - dx3 * h4;
        if (denom == 0 || worldPoints.x == 0 || worldPoints.y == 0) {
            return -1;
        }
        final int n = 65536 * (w4 * (cameraPoints[1].y - cameraPoints[0].y) - (cameraPoints[1].x - cameraPoints[0].x) * h4);
        homography[2][0] = n / (worldPoints.x * denom);
        final int n2 = 65536 * -(dx3 * (cameraPoints[0].y - cameraPoints[3].y) - (cameraPoints[0].x - cameraPoints[3].x) * dy3);
        homography[2][1] = n2 / (worldPoints.y * denom);
        homography[0][0] = 65536 * (cameraPoints[1].x + cameraPoints[1].x * worldPoints.x * homography[2][0] / 65536 - cameraPoints[0].x) / worldPoints.x;
        homography[0][1] = 65536 * (cameraPoints[3].x + cameraPoints[3].x * worldPoints.y * homography[2][1] / 65536 - cameraPoints[0].x) / worldPoints.y;
        homography[0][2] = 65536 * cameraPoints[0].x;
        homography[1][0] = 65536 * (cameraPoints[1].y + cameraPoints[1].y * worldPoints.x * homography[2][0] / 65536 - cameraPoints[0].y) / worldPoints.x;
        homography[1][1] = 65536 * (cameraPoints[3].y + cameraPoints[3].y * worldPoints.y * homography[2][1] / 65536 - cameraPoints[0].y) / worldPoints.y;
        homography[1][2] = 65536 * cameraPoints[0].y;
        homography[2][2] = 65536;
        return 0;
    }
}
