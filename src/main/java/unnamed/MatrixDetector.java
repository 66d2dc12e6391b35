/*
 * Finds and decodes a square matrix barcode in the sampler's pixel buffer. detect scans leftwards
 * along one row near the image middle for the left edge of a masked region, traces its outline,
 * and rejects outlines that are too small, touch the border or are far from square. For each
 * outline it keeps, it looks for two long straight edges, walks across the shape to place the
 * fourth corner and pulls the other corners toward pixel centroids. It then estimates the module
 * count, samples the inner grid through a homography, and runs the verifier's error correction and
 * then the decoder on the bits. init must be called before detect, because only init creates the
 * offset table, the verifier and the decoder.
 */
package unnamed;

/**
 * Detects and decodes 2D matrix barcodes from a camera frame.
 *
 * Follows the outline of a dark region near the image centre, picks its
 * corner points, refines them, samples the module grid and hands the
 * sampled bits to the error correction and the symbol decoder.
 */
public final class MatrixDetector {

    private int width;           // Image width in pixels
    private int height;          // Image height in pixels
    private MatrixCodeDecoder sampler;      // Source of the image, contour buffers and grid mapping
    private short[] offsets;     // Module placement offsets for decoding
    private byte[] bits;         // Image pixel data
    private ReedSolomon verifier;           // Reed-Solomon error correction decoder
    private DataMatrixDecoder decoder;         // Symbol decoder
    /**
     * Set at the start of each detect call and read by countTransitions, so the line scans always
     * test the same bits as the region search.
     */
    private int mask;            // Bit mask selecting the pixels that are searched for
    /**
     * Both start at 0, so the first sampling always builds the offset table, and any later change
     * of symbol size rebuilds it.
     */
    private int lastX;           // Symbol width for which the placement offsets were built
    private int lastY;           // Symbol height for which the placement offsets were built

    /**
     * Constructor that initializes the detector with a sampler.
     * 
     * @param sampler MatrixCodeDecoder containing the image to analyze
     */
    MatrixDetector(MatrixCodeDecoder sampler) {
        // Width, height and the pixel array are read from the sampler once here, so the detector
        // keeps using this buffer for its whole life.
        this.sampler = sampler;
        this.width = this.sampler.width;
        this.height = this.sampler.height;
        this.bits = this.sampler.pixels;
    }

    /**
     * Initializes the detector's internal components.
     * Allocates buffers for offsets, verifier, and decoder.
     */
    final void init() {
        // The offset table holds up to 2592 inner modules, which is the same size as the
        // moduleBits buffer in detect.
        this.offsets = new short[2592];
        this.verifier = new ReedSolomon(1);
        this.decoder = new DataMatrixDecoder();
    }

    /**
     * Main detection method that finds and decodes a barcode.
     *
     * Candidate regions are searched from the image centre outwards; each one
     * goes through corner search, corner refinement, grid sampling, error
     * correction and decoding until one succeeds or no region is left.
     *
     * @param searchMask Bit mask selecting the pixels that belong to the symbol
     * @param result ResultBuffer to store decoded data and error information
     * @return 0 if barcode found and decoded successfully, -1 otherwise
     */
    final int detect(int searchMask, ResultBuffer result) {
        // Fresh corner objects are made on each call. Later, corners[0] and corners[2] are
        // replaced by the tempCorners objects themselves, so moving or swapping them also changes
        // those objects.
        Point2[] corners = new Point2[4];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Point2();
        }

        Point2[] tempCorners = new Point2[4];
        for (int i = 0; i < tempCorners.length; i++) {
            tempCorners[i] = new Point2();
        }

        int[] contourStart = {0};
        int[] contourLength = {0};
        int status = -1;
        int searchOffset = -1;
        byte[] moduleBits = new byte[2592];
        Point2 symbolSize = new Point2();
        Point2 boxMin = new Point2();
        Point2 boxMax = new Point2();
        int codewordCount = 0;
        int dataCount = 0;
        int encoding = 0;
        // These are the steps added to the fourth corner's coordinate after each failed sampling:
        // +1, then -2, then +1. The coordinate is therefore tried at its start value, one higher
        // and one lower, and ends back where it started.
        int[] jitter = {1, -2, 1};
        this.mask = searchMask;
        // This error code stays in place unless a symbol is decoded, so it is what the caller sees
        // when detect returns -1.
        result.errorCode = 4;

        // Main search loop - scans image for barcode patterns
        search:
        while (status != 0) {
            // On the first pass searchOffset is -1, so the scan starts at the centre pixel itself.
            // Each later pass resumes one pixel left of the candidate that was last tried.
            int startOffset = searchOffset + 1;
            // Example: for a 320x240 image, center = 160 + 320*119 = 38240, rowStart = 38080 and
            // inverseWidth = 65536/320 = 204. Only this one row, from the middle to its left end,
            // is ever searched.
            int center = width / 2 + width * (height / 2 - 1);
            int rowStart = center - width / 2;
            int inverseWidth = 65536 / width;
            int pos = center - startOffset;
            while (true) {
                int found;
                // Walk left from the centre to the next left edge of a region
                if (pos > rowStart) {
                    // A left edge is a pixel whose masked value is nonzero while the pixel to its
                    // left has a masked value of zero.
                    if (pos <= rowStart || (bits[pos] & mask) == 0 || (bits[pos - 1] & mask) != 0) {
                        pos--;
                        continue;
                    }
                    int[] traceStart = {0};
                    int traceLength;
                    // followPath fills pathBuffer from traceStart[0] and returns the outline
                    // length. An outline no longer than one image row is skipped.
                    if ((traceLength = sampler.followPath(pos, sampler.pathBuffer, traceStart, mask)) <= width) {
                        pos--;
                        continue;
                    }
                    int traceEnd = traceStart[0] + traceLength;
                    int minX = 65536;
                    int minY = 65536;
                    int maxX = -65536;
                    int maxY = -65536;
                    for (int k = traceStart[0]; k < traceEnd; k++) {
                        int point = sampler.pathBuffer[k];
                        int y = point * inverseWidth >> 16;
                        int x = point - y * width;
                        if (x > width) {
                            y++;
                            x -= width;
                        }
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                    // Reject contours touching the border, too small or far from square
                    if (minX < 3 || minY < 3 || maxX > width - 3 || maxY > height - 3 || Math.abs(maxX - minX) < 30
                            || Math.abs(maxY - minY) < 30 || Math.abs(65536 - 65536 * (maxX - minX) / (maxY - minY)) > 32768) {
                        pos--;
                        continue;
                    }
                    boxMin.x = minX;
                    boxMin.y = minY;
                    boxMax.x = maxX;
                    boxMax.y = maxY;
                    contourLength[0] = traceLength;
                    contourStart[0] = traceStart[0];
                    // This records the candidate's distance left of the centre, which becomes
                    // searchOffset for resuming the scan.
                    found = center - pos;
                } else {
                    found = -1;
                }
                searchOffset = found;
                if (found == -1) {
                    status = -1;
                    break;
                }

                // Collect contour points where the outline turns, then look for two straight edges
                int start = contourStart[0];
                int length = contourLength[0];
                int[] contour = sampler.pathBuffer;
                int capacity = sampler.capacity - 3;
                int[] candidates = sampler.scratchBuffer;
                int bestFirst = 0;
                int bestSecond = 0;
                int[] firstEdge = new int[2];
                // Example: a 120x100 box gives step = 75, cornerDistance = 56 and maxSpan = 168.
                // Both edge lengths start at step, so an edge must be longer than that to be
                // accepted.
                int step = Math.min(boxMax.x - boxMin.x, boxMax.y - boxMin.y) * 3 / 4;
                int cornerDistance = step * 3 / 4;
                int maxSpan = Math.max(boxMax.x - boxMin.x, boxMax.y - boxMin.y) * 14 / 10;
                int firstLength = step;
                int secondLength = step;
                int count = 0;
                int state = 0;
                int k = start;
                int edgeResult;
                while (true) {
                    if (k < start + length) {
                        // A point is kept when the outline point step positions ahead of it, or
                        // behind it, is farther than cornerDistance in the larger of its x and y
                        // distances. Points that fail this test are zeroed in the shared
                        // pathBuffer.
                        int point = contour[k];
                        int px = point % width;
                        int py = point / width;
                        int isCorner = 0;
                        if (k + step < start + length) {
                            int other = contour[k + step];
                            int ox = other % width;
                            int oy = other / width;
                            if (Math.max(Math.abs(ox - px), Math.abs(oy - py)) > cornerDistance) {
                                isCorner = 1;
                            }
                        }
                        // The check for a nonzero entry skips back references to points that were
                        // already zeroed at the else branch below.
                        if (isCorner == 0 && k - step > start && contour[k - step] != 0) {
                            int other = contour[k - step];
                            int ox = other % width;
                            int oy = other / width;
                            if (Math.max(Math.abs(ox - px), Math.abs(oy - py)) > cornerDistance) {
                                isCorner = 1;
                            }
                        }
                        if (isCorner != 0) {
                            // Candidates are stored as triples of outline index (relative to
                            // start), x and y. The margin of 3 keeps the last triple inside
                            // scratchBuffer.
                            if (count >= capacity) {
                                edgeResult = -1;
                                break;
                            }
                            candidates[count + 1] = px;
                            candidates[count + 2] = py;
                            candidates[count] = k - start;
                            count += 3;
                        } else {
                            contour[k] = 0;
                        }
                        k++;
                        continue;
                    }
                    int p = 0;
                    while (true) {
                        pairs: {
                            // Only candidates at least step positions before the end of the
                            // outline can start a pair. Each partner q is taken in outline order,
                            // from p itself up to maxSpan positions further along.
                            if (p < count && candidates[p] < length - step) {
                                for (int q = p; q < count && candidates[q] < candidates[p] + maxSpan; q += 3) {
                                    int distance;
                                    // A pair must span more than two thirds of the best first
                                    // length. Its straight distance must also exceed 0.8 times its
                                    // distance along the outline, which keeps pairs that run
                                    // nearly straight.
                                    if ((distance = Math.max(Math.abs(candidates[q + 1] - candidates[p + 1]),
                                            Math.abs(candidates[q + 2] - candidates[p + 2]))) > (firstLength << 1) / 3
                                            && distance > (candidates[q] - candidates[p] << 3) / 10) {
                                        // The tolerance is one sixth of the outline span of the
                                        // current best pair. It decides when p has moved close
                                        // enough to that pair's end to close an edge.
                                        int tolerance = (candidates[bestSecond] - candidates[bestFirst]) / 6;
                                        // The state values mean: 0 seeks a first edge, 1 lengthens
                                        // the first edge, 2 seeks a second edge starting near the
                                        // first edge's end, 3 lengthens the second edge, and 4 is
                                        // done. In states 0 and 1, a pair no longer than
                                        // firstLength is skipped.
                                        switch (state) {
                                            case 0:
                                                if (distance <= firstLength) {
                                                    continue;
                                                }
                                                break;
                                            case 1:
                                                if (Math.abs(candidates[p] - candidates[bestSecond]) < tolerance) {
                                                    state = 2;
                                                    firstEdge[0] = bestFirst;
                                                    firstEdge[1] = bestSecond;
                                                    // A first edge that starts at outline offset 0
                                                    // leaves the block with no edges found.
                                                    if (candidates[firstEdge[0]] == 0) {
                                                        break pairs;
                                                    }
                                                    break;
                                                }
                                                if (distance <= firstLength) {
                                                    continue;
                                                }
                                                break;
                                            case 2:
                                                if (Math.abs(candidates[p] - candidates[firstEdge[1]]) >= tolerance) {
                                                    state = 0;
                                                }
                                                break;
                                            case 3:
                                                if (Math.abs(candidates[p] - candidates[firstEdge[1]]) >= tolerance) {
                                                    state = 4;
                                                    // Setting p and q to count ends both loops once the
                                                    // second edge is closed, which moves on to the
                                                    // corner assignment.
                                                    p = count;
                                                    q = count;
                                                    continue;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // The edge must run along a uniform line with no transitions
                                        if (countTransitions(candidates[p + 1], candidates[p + 2], candidates[q + 1], candidates[q + 2], 0, 0) == 0
                                                && countTransitions(candidates[p + 1], candidates[p + 2], candidates[q + 1], candidates[q + 2], 1, 4369)
                                                == 0) {
                                            // This state is reached only when both line scans
                                            // succeed. A fresh first edge moves the machine to
                                            // state 1, and a second edge found in state 2 freezes
                                            // the first pair in firstEdge.
                                            switch (state) {
                                                case 0:
                                                    state = 1;
                                                    firstLength = Math.max(firstLength, distance);
                                                    bestFirst = p;
                                                    bestSecond = q;
                                                    break;
                                                case 1:
                                                    if (firstLength < distance) {
                                                        firstLength = distance;
                                                        bestFirst = p;
                                                        bestSecond = q;
                                                    }
                                                    break;
                                                case 2:
                                                    state = 3;
                                                    secondLength = distance;
                                                    firstEdge[0] = bestFirst;
                                                    firstEdge[1] = bestSecond;
                                                    bestFirst = p;
                                                    bestSecond = q;
                                                    break;
                                                case 3:
                                                    if (secondLength < distance) {
                                                        secondLength = distance;
                                                        bestFirst = p;
                                                        bestSecond = q;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                p += 3;
                                continue;
                            }
                            // The first edge supplies tempCorners 0 and 1, and the last best pair
                            // supplies tempCorners 2 and 3. State 3 is accepted here as well as
                            // state 4, so an outline that ends while the second edge is still
                            // growing also counts.
                            if (state == 4 || state == 3) {
                                tempCorners[0].x = candidates[firstEdge[0] + 1];
                                tempCorners[0].y = candidates[firstEdge[0] + 2];
                                tempCorners[1].x = candidates[firstEdge[1] + 1];
                                tempCorners[1].y = candidates[firstEdge[1] + 2];
                                tempCorners[2].x = candidates[bestFirst + 1];
                                tempCorners[2].y = candidates[bestFirst + 2];
                                tempCorners[3].x = candidates[bestSecond + 1];
                                tempCorners[3].y = candidates[bestSecond + 2];
                                if (bestSecond != count) {
                                    edgeResult = 0;
                                    break;
                                }
                            }
                        }
                        edgeResult = -1;
                        break;
                    }
                    break;
                }
                // A failure leaves status nonzero, so the outer loop resumes the scan left of this
                // candidate.
                status = edgeResult;
                if (edgeResult == 0) {
                    // Walk from the middle of the open side to find the fourth corner
                    new Point2();
                    Point2 probe = new Point2();
                    int walkState = 0;
                    int[] walkX = {0};
                    int[] walkY = {0};
                    int[] walkError = {0};
                    corners[0] = tempCorners[0];
                    corners[1].x = 0;
                    corners[1].y = 0;
                    corners[2] = tempCorners[3];
                    // corners[3] is the midpoint between the first edge's end and the second
                    // edge's start, which is where the two edges meet. The probe is the midpoint
                    // of the two far ends, so the walk heads from the meeting corner through the
                    // middle of the shape.
                    corners[3].x = (tempCorners[1].x + tempCorners[2].x) / 2;
                    corners[3].y = (tempCorners[1].y + tempCorners[2].y) / 2;
                    Point2 walkFrom = corners[3];
                    probe.x = (corners[0].x + corners[2].x) / 2;
                    probe.y = (corners[0].y + corners[2].y) / 2;
                    // walkSteps is half the distance from the meeting corner to the probe. In
                    // state 0 the walk first moves roughly that far past the probe before it
                    // starts testing.
                    int walkSteps = isqrt((probe.x - walkFrom.x) * (probe.x - walkFrom.x) + (probe.y - walkFrom.y) * (probe.y - walkFrom.y)) / 2;
                    walkX[0] = probe.x;
                    walkY[0] = probe.y;
                    walkError[0] = 10000;
                    // The walk states are: 0 advances blindly, 1 tests lines back to both known
                    // corners, 2 or 3 walk along the direction of the side just found until the
                    // other side's line is clear, and 4 means corners[1] is set.
                    while (walkState != 4) {
                        // The direction is always from walkFrom toward probe. The walk itself
                        // continues from walkX and walkY, so changing walkFrom and probe turns the
                        // walk without moving it.
                        int dy = probe.y - walkFrom.y;
                        int dx = probe.x - walkFrom.x;
                        int rowStep;
                        if (dy < 0) {
                            dy = -dy;
                            rowStep = -width;
                        } else {
                            rowStep = width;
                        }
                        int colStep;
                        if (dx < 0) {
                            dx = -dx;
                            colStep = -1;
                        } else {
                            colStep = 1;
                        }
                        int dy2 = dy << 1;
                        int dx2 = dx << 1;
                        int nextX = walkX[0];
                        int offset = walkY[0] * width;
                        // One Bresenham step; 10000 marks a fresh error term
                        if (dx2 > dy2) {
                            walkError[0] = walkError[0] == 10000 ? dy2 - (dx2 >> 1) : walkError[0];
                            if (walkError[0] >= 0) {
                                offset += rowStep;
                                walkError[0] -= dx2;
                            }
                            nextX += colStep;
                            walkError[0] += dy2;
                        } else {
                            walkError[0] = walkError[0] == 10000 ? dx2 - (dy2 >> 1) : walkError[0];
                            if (walkError[0] >= 0) {
                                nextX += colStep;
                                walkError[0] -= dy2;
                            }
                            offset += rowStep;
                            walkError[0] += dx2;
                        }
                        int stepResult;
                        // Leaving the image ends the walk with corners[1] still at 0, and the
                        // candidate then fails at the check below.
                        if (nextX >= 0 && nextX < width && offset >= 0 && offset < width * height) {
                            walkX[0] = nextX;
                            walkY[0] = offset / width;
                            stepResult = 0;
                        } else {
                            stepResult = -1;
                        }
                        if (stepResult != 0) {
                            break;
                        }
                        // State 1, and state 0 once its counter runs out, reach the two line tests
                        // below on the same step.
                        switch (walkState) {
                            case 0:
                                if (walkSteps-- <= 0) {
                                    walkState = 1;
                                    break;
                                }
                                continue;
                            case 1:
                                break;
                            case 2:
                                if (countTransitions(corners[2].x, corners[2].y, walkX[0], walkY[0], mask, 2184) == 0) {
                                    walkState = 4;
                                    corners[1].x = walkX[0];
                                    corners[1].y = walkY[0];
                                }
                                continue;
                            case 3:
                                if (countTransitions(walkX[0], walkY[0], corners[0].x, corners[0].y, mask, 2184) == 0) {
                                    walkState = 4;
                                    corners[1].x = walkX[0];
                                    corners[1].y = walkY[0];
                                }
                                continue;
                            default:
                                continue;
                        }
                        // The scan uses colorMask = mask and is shifted by 2184/65536 of its
                        // length. It succeeds only when no pixel has every mask bit set and the
                        // value never changes. If both tests succeed, the second one wins and the
                        // walk takes state 3.
                        if (countTransitions(walkX[0], walkY[0], corners[0].x, corners[0].y, mask, 2184) == 0) {
                            walkState = 2;
                            walkFrom = corners[0];
                            probe.x = walkX[0];
                            probe.y = walkY[0];
                            walkError[0] = 10000;
                        }
                        if (countTransitions(corners[2].x, corners[2].y, walkX[0], walkY[0], mask, 2184) == 0) {
                            walkState = 3;
                            walkFrom = corners[2];
                            probe.x = walkX[0];
                            probe.y = walkY[0];
                            walkError[0] = 10000;
                        }
                    }
                    // A fourth corner found on row 0 or column 0 is treated as not found.
                    if ((status = corners[1].x != 0 && corners[1].y != 0 ? 0 : -1) == 0) {
                        // Estimate the module count and move each corner to the centre of its nearby pixels
                        int refineResult;
                        refine: {
                            int edgeModules;
                            // Transitions are counted on lines shifted to the other side (fraction
                            // -2184). The smaller count is rounded down to an even number and 2 is
                            // added. Example: 13 transitions give 13/2 = 6, then 6 << 1 = 12, then
                            // 12 + 2 = 14.
                            if ((edgeModules = (Math.min(countTransitions(corners[1].x, corners[1].y, corners[0].x, corners[0].y, -1, -2184),
                                    countTransitions(corners[2].x, corners[2].y, corners[1].x, corners[1].y, -1, -2184)) / 2 << 1) + 2) == 0) {
                                refineResult = -1;
                            } else {
                                // The radius is about one module width plus one pixel. Example: a
                                // 140-pixel side with 14 modules gives 140/14 + 1 = 11.
                                int radius = isqrt((corners[0].x - corners[1].x) * (corners[0].x - corners[1].x)
                                        + (corners[0].y - corners[1].y) * (corners[0].y - corners[1].y)) / edgeModules + 1;
                                for (int corner = 0; corner < 4; corner++) {
                                    int sumX = 0;
                                    int sumY = 0;
                                    int hits = 0;
                                    // The walked corner, corners[1], is left as it is. Each other
                                    // corner moves to the integer centroid of the masked pixels
                                    // inside a circle of radius pixels, with the search window
                                    // clipped to the image.
                                    if (corner != 1) {
                                        int cx = corners[corner].x;
                                        int cy = corners[corner].y;
                                        for (int yy = Math.max(0, cy - radius); yy < Math.min(height, cy + radius); yy++) {
                                            for (int xx = Math.max(0, cx - radius); xx < Math.min(width, cx + radius); xx++) {
                                                int dx = xx - cx;
                                                int dy = yy - cy;
                                                if ((bits[xx + width * yy] & mask) != 0
                                                        && dx * dx + dy * dy < radius * radius) {
                                                    hits++;
                                                    sumX += xx;
                                                    sumY += yy;
                                                }
                                            }
                                        }
                                        if (hits == 0) {
                                            refineResult = -1;
                                            break refine;
                                        }
                                        corners[corner].x = sumX / hits;
                                        corners[corner].y = sumY / hits;
                                    }
                                }
                                // This count uses unshifted lines along the refined sides. Only
                                // the smaller of the two sides is used, and both grid dimensions
                                // are set from it.
                                int sideModules = (Math.min(countTransitions(corners[1].x, corners[1].y, corners[0].x, corners[0].y, -1, 0),
                                        countTransitions(corners[2].x, corners[2].y, corners[1].x, corners[1].y, -1, 0)) / 2 << 1) + 2;
                                symbolSize.x = sideModules;
                                symbolSize.y = sideModules;
                                refineResult = 0;
                            }
                        }
                        status = refineResult;
                        if (refineResult == 0) {
                            int size;
                            // Each preset row is matched on its first two entries against the
                            // inner size, and its third entry becomes the data count. Example: a
                            // 10x10 symbol has an 8x8 inner area, giving codewordCount = 64/8 = 8.
                            for (size = 0; size < verifier.presets.length; size++) {
                                if (verifier.presets[size][0] == symbolSize.y - 2 && verifier.presets[size][1] == symbolSize.x - 2) {
                                    dataCount = verifier.presets[size][2];
                                    codewordCount = (symbolSize.x - 2) * (symbolSize.y - 2) / 8;
                                    break;
                                }
                            }
                            // A size with no preset sets status to 1, so the outer search moves on
                            // to the next candidate.
                            if ((status = size == verifier.presets.length ? 1 : 0) == 0) {
                                // The two refined end corners are exchanged, and the homography
                                // below receives the corners in this new order.
                                Point2 swap = corners[2];
                                corners[2] = corners[0];
                                corners[0] = swap;
                                status = 1;
                                // Sample the grid, nudging the fourth corner until error correction succeeds
                                int row = 0;
                                // Up to nine positions of corners[1] are tried: x takes its start
                                // value, then one higher, then one lower, for each y in the same
                                // pattern. After nine failures the corner is back at its start.
                                while (status != 0 && row < 3) {
                                    int column = 0;
                                    while (status != 0 && column < 3) {
                                        int[][] transform = new int[3][3];
                                        Point2 gridPoint = new Point2();
                                        Point2 imagePoint = new Point2();
                                        int moduleIndex = 0;
                                        // The buffer is cleared on every try because sampled bits
                                        // are only ever OR-ed into it.
                                        for (int n = 0; n < 2592; n++) {
                                            moduleBits[n] = 0;
                                        }
                                        // The far grid corner passed to the homography is (size-1,
                                        // size-1). Sampling then covers only the inner modules 1
                                        // to size-2 on each axis, in row-major order, which
                                        // matches the order of moduleIndex.
                                        gridPoint.x = symbolSize.x - 1;
                                        gridPoint.y = symbolSize.y - 1;
                                        int sampleResult;
                                        sample: {
                                            if (MatrixCodeDecoder.computeHomography(corners, gridPoint, transform) == 0) {
                                                // The offset table is rebuilt only when the size
                                                // differs from the cached one.
                                                if (lastX != symbolSize.x || lastY != symbolSize.y) {
                                                    decoder.placeModules(offsets, symbolSize.x - 2, symbolSize.y - 2);
                                                    lastX = symbolSize.x;
                                                    lastY = symbolSize.y;
                                                }
                                                gridPoint.y = 1;
                                                while (gridPoint.y < symbolSize.y - 1) {
                                                    gridPoint.x = 1;
                                                    while (gridPoint.x < symbolSize.x - 1) {
                                                        // A mapping failure ends this try as a failed
                                                        // sampling, and the loop then nudges the corner.
                                                        if (sampler.mapPoint(gridPoint, transform, imagePoint) != 0) {
                                                            sampleResult = -1;
                                                            break sample;
                                                        }
                                                        // The module bit comes from pixel bit 0, whatever
                                                        // mask is. A module no codeword reaches is skipped.
                                                        if (offsets[moduleIndex] >= 0 && (bits[imagePoint.x + width * imagePoint.y] & 1) != 0) {
                                                            // Bits are packed most significant bit first.
                                                            // Example: offset 10 sets byte 1 with 1 << (7 - 2) =
                                                            // 0x20.
                                                            moduleBits[offsets[moduleIndex] / 8] |= 1 << 7 - offsets[moduleIndex] % 8;
                                                        }
                                                        moduleIndex++;
                                                        gridPoint.x++;
                                                    }
                                                    gridPoint.y++;
                                                }
                                                sampleResult = 0;
                                            } else {
                                                sampleResult = -1;
                                            }
                                        }
                                        status = sampleResult;
                                        if (sampleResult == 0) {
                                            // Error correction runs only on a complete sampling,
                                            // and any nonzero result triggers the next nudge.
                                            status = verifier.decode(moduleBits, codewordCount, dataCount, 1);
                                        }
                                        // The corner that succeeded stays where it is.
                                        corners[1].x += status == 0 ? 0 : jitter[column++];
                                    }
                                    corners[1].y += status == 0 ? 0 : jitter[row++];
                                }
                                if (status == 0) {
                                    // After a successful check only the data codewords are passed
                                    // to the decoder. The decoder's outputs come back through the
                                    // one-element arrays.
                                    codewordCount = dataCount;
                                    int[] decodedLength = {0};
                                    int[] decodedEncoding = {0};
                                    // The decoder writes straight into result.data, and a nonzero
                                    // status sends the outer loop on to the next candidate.
                                    status = decoder.decode(moduleBits, codewordCount, result.data, decodedLength, decodedEncoding);
                                    dataCount = decodedLength[0];
                                    encoding = decodedEncoding[0];
                                }
                            }
                        }
                    }
                }
                continue search;
            }
            break;
        }
        if (status == 0) {
            if (encoding == 6) {
                // Repack the data behind a 10-bit header that encodes the symbol size
                byte[] header = new byte[16];
                // At most 16 data bytes are used. Shifting them right by 10 bits drops their last
                // 10 bits. Example: dataCount 16 copies 128 - 10 = 118 bits, while dataCount 1
                // gives 8 - 10 = -2 and copies nothing.
                int min = Math.min(16, dataCount);
                result.errorCode = 1;
                result.length = 16;
                header[0] |= 0x82;
                // Size bits are set for inner sizes 8 to 16 in steps of 2, with none set for 16.
                // Any other size keeps the repacked data but sets error code 5.
                switch (symbolSize.x - 2) {
                    case 8:
                        header[0] |= 1;
                        break;
                    case 10:
                        header[1] |= 0xc0;
                        break;
                    case 12:
                        header[1] |= 0x80;
                        break;
                    case 14:
                        header[1] |= 0x40;
                        break;
                    case 16:
                        break;
                    default:
                        result.errorCode = 5;
                        break;
                }
                for (int bit = 0; bit < (min << 3) - 10; bit++) {
                    int target = bit + 10;
                    // Reading from result.data while writing into a separate header keeps source
                    // bits from being overwritten before they are read.
                    header[target / 8] |= (1 & result.data[bit / 8] >> 7 - bit % 8) << 7 - target % 8;
                }
                // Only the first 16 bytes of result.data are replaced, to match the length set
                // above.
                System.arraycopy(header, 0, result.data, 0, 16);
            } else {
                // Any other encoding passes the decoded bytes through unchanged.
                result.length = dataCount;
                result.errorCode = 5;
            }
            // All four final corners are passed back to the sampler, including the one that was
            // nudged during sampling.
            sampler.reportPoint(corners[0].x, corners[0].y, 65280);
            sampler.reportPoint(corners[1].x, corners[1].y, 65280);
            sampler.reportPoint(corners[2].x, corners[2].y, 65280);
            sampler.reportPoint(corners[3].x, corners[3].y, 65280);
            return 0;
        }
        return -1;
    }

    /**
     * Counts changes of the masked pixel value along a line.
     * 
     * Optionally shifts the line sideways by a fraction of its length.
     * 
     * @param x1 Starting X coordinate
     * @param y1 Starting Y coordinate
     * @param x2 Ending X coordinate
     * @param y2 Ending Y coordinate
     * @param colorMask Masked pixel value at which the scan is abandoned
     * @param fraction Sideways shift as a fraction of the line length, in units of 1/65536
     * @return Number of transitions, or -1 if the line meets colorMask or goes out of bounds
     */
    private final int countTransitions(int x1, int y1, int x2, int y2, int colorMask, int fraction) {
        // The masked pixel values are read from the mask field, so detect must set that field
        // before any scan. The endpoints must lie inside the image, because bounds are checked
        // only when the line is shifted.
        int dy = y2 - y1;
        int dx = x2 - x1;
        int transitions = 0;

        // Shift the line sideways if fraction is non-zero
        if (fraction != 0) {
            // The shift is perpendicular to the line, using the vector (dy, -dx). Example: (10,10)
            // to (110,10) with fraction 4369 gives shiftX = 0 and shiftY = -436900/65536 = -6,
            // moving the line up six rows.
            int shiftX = dy * fraction / 65536;
            int shiftY = -dx * fraction / 65536;
            x1 += shiftX;
            y1 += shiftY;
            x2 += shiftX;
            y2 += shiftY;
            if (x1 < 0 || x1 >= width || x2 < 0 || x2 >= width || y1 < 0 || y1 >= height || y2 < 0 || y2 >= height) {
                return -1;
            }
        }

        // Set up stepping direction (negative for decreasing coordinates)
        int rowStep;
        if (dy < 0) {
            dy = -dy;
            rowStep = -width;
        } else {
            rowStep = width;
        }
        int colStep;
        if (dx < 0) {
            dx = -dx;
            colStep = -1;
        } else {
            colStep = 1;
        }
        int dy2 = dy << 1;
        int dx2 = dx << 1;
        int offset = y1 * width;
        int endOffset = y2 * width;
        int value;
        // The first pixel can also end the scan. Its value is the reference for the first change.
        if ((value = bits[x1 + offset] & mask) == colorMask) {
            return -1;
        }
        int previous = value;

        // Bresenham line algorithm
        if (dx2 > dy2) {
            // This branch steps once per column and ends when x reaches x2. The other branch steps
            // once per row and ends at the target row offset.
            int error = dy2 - (dx2 >> 1);  // Bresenham error term
            while (x1 != x2) {
                if (error >= 0) {
                    offset += rowStep;
                    error -= dx2;
                }
                x1 += colStep;
                error += dy2;
                int current;
                if ((current = bits[x1 + offset] & mask) == colorMask) {
                    return -1;
                }
                // Each change between neighbouring samples counts once, so a line that crosses a
                // single band and leaves it again gives 2.
                transitions += previous != current ? 1 : 0;
                previous = current;
            }
        } else {
            int error = dx2 - (dy2 >> 1);  // Bresenham error term
            while (offset != endOffset) {
                if (error >= 0) {
                    x1 += colStep;
                    error -= dy2;
                }
                offset += rowStep;
                error += dx2;
                int current;
                if ((current = bits[x1 + offset] & mask) == colorMask) {
                    return -1;
                }
                transitions += previous != current ? 1 : 0;
                previous = current;
            }
        }
        return transitions;
    }

    /**
     * Approximate integer square root.
     * 
     * Special case for 1 returns 1. Otherwise returns the largest i with i * (i + 1) <= n.
     * 
     * @param n Input value
     * @return Approximate integer square root of n
     */
    private static int isqrt(int n) {
        // Example: for n = 100, the test 9*10 = 90 passes and 10*11 = 110 fails, so the result is
        // 9. For n = 12 the result is 3, and for 0 or any negative n it is 0.
        int i = 0;
        // Without this case the loop would return 0 for n = 1, since 1*2 > 1.
        if (n == 1) {
            return 1;
        }
        do {
            i++;
        } while ((i * (i + 1)) <= n);
        return i - 1;
    }
}
