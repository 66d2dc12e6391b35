/*
 * Finds a QR symbol in a thresholded image and decodes it. detect scans rows spaced height / 50 +
 * 1 apart for seven runs that fit the finder ratio. It confirms each candidate by tracing nested
 * outlines through the matrix decoder and keeps three distinct centers. From those it orders the
 * corners, picks a dimension and spirals around a mirrored estimate for the fourth corner. It then
 * samples and classifies modules, reads format, unmasks, Reed-Solomon corrects blocks and decodes
 * segments into the result. allocateBuffers must run before detect, which also sets the bitMask
 * that sampleBit reads.
 */
package unnamed;

/**
 * QR Code decoder.
 */
public final class QrDecoder {

    /**
     * Creates a decoder working on the image held by the given matrix decoder.
     */
    QrDecoder(MatrixCodeDecoder matrix) {

        // Keeps the matrix decoder for path following, point mapping, sampling and reporting, and
        // caches its size and pixel array. Only the array reference is taken, once, so a later
        // replacement of the matrix decoder's array is not seen here.
        this.matrix = matrix;
        this.width = this.matrix.width;
        this.height = this.matrix.height;
        this.pixels = this.matrix.pixels;

    }

    /**
     * Allocates internal buffers for use during the decode process.
     */
    final void allocateBuffers() {
        // detect dereferences every buffer allocated here, so this must run before the first
        // detect call; the buffers are then reused by every later call.
        rsDecoder = new ReedSolomon(2);
        // Sized for the largest accepted dimension of 85 modules (85 × 85 = 7225 intensities) plus
        // the eight reference slots that detect writes at index area to area + 7.
        gridBits = new byte[7233];
        moduleStates = new byte[7233];
        // detect clears the first 904 bytes of this bitmap and later clears as many bytes as
        // deinterleaved holds before copying corrected codewords in, so these two lengths must
        // stay equal.
        dataBytes = new byte[904];
        deinterleaved = new byte[904];
    }

    /**
     * Returns 0 and fills result with the decoded bytes and their length on success. Returns -1
     * when three finder centers are not found, or when every dimension, corner and shift tried
     * fails to decode. threshold is used as a bit mask, so a pixel counts as set when the masked
     * bits are nonzero. result.errorCode is 4 on failure and 6 on success, and the corner points
     * are reported to the matrix decoder only on success.
     */
    final int detect(int threshold, ResultBuffer result) {

        // Single-element arrays act as in/out cells: estimate accumulates the module size in
        // 1024ths of a pixel and dimension holds the chosen module count per side.
        int[] estimate = new int[]{0};
        int[] dimension = new int[]{0};

        // Slots 0 to 2 collect finder centers, with (0,0) meaning empty. After ordering, slot 0 is
        // the corner finder, 1 and 3 are the other two finders, 2 is the fourth-corner candidate
        // and 4 keeps its first estimate.
        Point2[] patterns = new Point2[5];
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = new Point2();
        }

        byte[] dataBuffer = dataBytes;
        // The offsets -1, +2, -1 add up to zero. Applied after successive tries they give
        // positions 0, -1 and +1 and finally restore the start, both for one-pixel finder shifts
        // and, times four, for the dimension retries.
        int[] scrDimShifts = new int[]{-1, 2, -1};
        // Bounds on the squared distance from the corner finder, which the corner search narrows
        // as candidates fail.
        int[] maxDistance = new int[]{0};
        int[] minDistance = new int[]{0};

        this.bitMask = threshold;
        // Stays 4 unless a decode succeeds.
        result.errorCode = 4;

        // Scan for finder pattern runs in image
        int pixNext = 0;
        int pixCount = width * height;
        // Expected run lengths in 16.16 fixed point
        int[] standard = new int[]{4 * 65536, 65536, 65536, 3 * 65536, 65536, 65536, 65536};
        // Ring buffer of the last seven run lengths; (curRun + 7 - i) % 7 gives the run i places
        // before the newest.
        int[] scanRun = new int[7];

        estimate[0] = 0;
        int found;
        scan:
        while (true) {
            rowSearch:
            {
                if (pixNext < pixCount) {
                    // skipped makes the ratio test start only on the eighth boundary of a row. By
                    // then all seven slots hold runs from this row, and the zero-length run
                    // recorded at the row start has been overwritten, so no division by zero
                    // occurs.
                    int skipped = -7;
                    int curRun = 0;
                    int codeEnd;
                    // Jumps height / 50 rows ahead, and codeEnd becomes the first offset of the
                    // following row, so only this row is scanned. The scan stops once the chosen
                    // row is the last one. Because the inner loop leaves pixNext at the next row's
                    // start, scanned rows are height / 50 + 1 apart, e.g. rows 10, 21 and 32 for a
                    // height of 500.
                    if ((codeEnd = (pixNext += width * (height / 50)) / width * width + width) < pixCount) {
                        int runStart = pixNext;
                        for (; pixNext < codeEnd; pixNext++) {
                            // A run ends where the masked value changes. The row's first and last
                            // pixels also close a run, so no run spans into the next row.
                            if ((pixels[pixNext] & bitMask) != (pixels[pixNext - 1] & bitMask) || pixNext == codeEnd - 1 || pixNext == runStart) {
                                int[] pathStart = new int[]{0};
                                int avgDevX = 0;
                                int avgDevY = 0;
                                Point2 pt = new Point2();
                                // curRun advances before the store, so the run that just ended
                                // always sits at scanRun[curRun].
                                curRun = (curRun + 1) % 7;
                                scanRun[curRun] = pixNext - runStart;
                                runStart = pixNext;
                                if (skipped++ >= 0) {
                                    // The middle three-unit run sets the scale: 3 × 65536 divided
                                    // by its length gives 65536 per expected unit. referenceY is
                                    // the same value.
                                    int referenceX = standard[3] / scanRun[(curRun + 7 - 3) % 7];
                                    int referenceY = standard[3] / scanRun[(curRun + 7 - 3) % 7];
                                    for (int i = 0; i < 7; i++) {
                                        int runX = scanRun[(curRun + 7 - i) % 7];
                                        // Each run, newest first, is compared with its expected
                                        // unit count: X expects 4,1,1,3,1,1,1 and Y the reverse.
                                        // Both therefore need runs 1 to 5 in the ratio 1:1:3:1:1,
                                        // with a four-unit flank on the newer side for X or on the
                                        // older side for Y. Example: runs 16,4,4,12,4,4,4 give
                                        // reference 196608 / 12 = 16384 and a deviation of 0 for
                                        // every run.
                                        int devX = standard[i] / runX - referenceX;
                                        int devY = standard[6 - i] / runX - referenceY;
                                        // The two flanking runs are penalised only for being too
                                        // short. A negative deviation means the run is longer than
                                        // expected, and it is clamped to zero.
                                        if (i == 0 || i == 6) {
                                            if (devX < 0) {
                                                devX = 0;
                                            }
                                            if (devY < 0) {
                                                devY = 0;
                                            }
                                        }
                                        avgDevX += Math.abs(devX);
                                        avgDevY += Math.abs(devY);
                                    }
                                    int meanDevX = avgDevX / 7;
                                    int meanDevY = avgDevY / 7;
                                    // The candidate passes if either orientation's mean absolute
                                    // deviation, on the same 65536 scale, is at most 2621.
                                    if (meanDevX <= 2621 || meanDevY <= 2621) {
                                        int pos = 0;
                                        for (int i = 0; i < 7; i++) {
                                            pt.x = (pixNext - pos) % width;
                                            pt.y = (pixNext - pos) / width;
                                            pos += scanRun[(curRun + 7 - i) % 7];
                                        }
                                        pt.x = (pixNext - pos) % width;
                                        pt.y = (pixNext - pos) / width;

                                        // Start offsets of the inner, middle and outer rings of the run
                                        int patternCodeEnd;
                                        int patternCodeStart;
                                        // Counted back from pixNext through the ring buffer:
                                        // patternCodeEnd is the start of run 1, patternCodeStart
                                        // the start of the middle run 3, and outerStart the start
                                        // of run 5.
                                        int outerStart = (patternCodeStart = (patternCodeEnd = pixNext - scanRun[(curRun + 7) % 7] - scanRun[(curRun + 7 - 1) % 7])
                                                - scanRun[(curRun + 7 - 2) % 7] - scanRun[(curRun + 7 - 3) % 7]) - scanRun[(curRun + 7 - 4) % 7]
                                                - scanRun[(curRun + 7 - 5) % 7];

                                        // Follow the pattern to find its size and center
                                        int capstoneDim;
                                        // followPath traces from the middle run's start into
                                        // pathBuffer, and pathStart[0] then serves as the start
                                        // index of the returned number of points. The count must
                                        // exceed 5 and stay below about the image width, e.g.
                                        // below 639 for a width of 640 ((1280 / 3) × 3 / 2).
                                        if ((capstoneDim = matrix.followPath(patternCodeStart, matrix.pathBuffer, pathStart, bitMask)) > 5 && capstoneDim < (width << 1) / 3 * 3 / 2) {
                                            int[] capCX = new int[]{0};
                                            int[] capCY = new int[]{0};
                                            int[] patDim = new int[]{0};
                                            int interLength;
                                            // The trace from run 1 must lie between about 1.25 and
                                            // 2.33 times the middle trace, computed in integers:
                                            // for capstoneDim 30 the bounds are 37 and 70 (30 × 5
                                            // / 3 = 50, × 3 / 4 = 37, × 7 / 5 = 70). It goes to
                                            // scratchBuffer so that the middle trace in pathBuffer
                                            // survives until its center is averaged.
                                            if ((interLength = matrix.followPath(patternCodeEnd, matrix.scratchBuffer, patDim, bitMask)) > capstoneDim * 5 / 3 * 3 / 4
                                                    && interLength < capstoneDim * 5 / 3 * 7 / 5 && interLength < width * 3 / 2) {
                                                int[] patCX = new int[]{0};
                                                int[] patCY = new int[]{0};
                                                // Average the center of the pattern
                                                averageBlockCenter(matrix.pathBuffer, pathStart[0], capstoneDim, capCX, capCY);
                                                averageBlockCenter(matrix.scratchBuffer, patDim[0], interLength, patCX, patCY);
                                                int outerLength;
                                                // The middle and run-1 centers must agree within 5
                                                // pixels on each axis. The run-5 trace must be
                                                // between 1.05 and 1.96 times the run-1 trace: for
                                                // interLength 50 that means above 52 and below 98.
                                                // Because capstoneDim exceeds 5, these lower bounds
                                                // keep every length passed to averageBlockCenter
                                                // positive.
                                                if (Math.abs(capCX[0] - patCX[0]) <= 5 && Math.abs(capCY[0] - patCY[0]) <= 5
                                                        && (outerLength = matrix.followPath(outerStart, matrix.pathBuffer, pathStart, bitMask)) > interLength * 7 / 5 * 3 / 4
                                                        && outerLength < interLength * 7 / 5 * 7 / 5 && outerLength < width * 3 / 2) {
                                                    int[] outerCX = new int[]{0};
                                                    int[] outerCY = new int[]{0};
                                                    averageBlockCenter(matrix.pathBuffer, pathStart[0], outerLength, outerCX, outerCY);
                                                    // The outer center must also lie within 5 pixels of
                                                    // the run-1 center before the middle center is
                                                    // recorded.
                                                    if (Math.abs(patCX[0] - outerCX[0]) <= 5
                                                            && Math.abs(patCY[0] - outerCY[0]) <= 5) {
                                                        // Walks the three slots in order. A slot holding
                                                        // exactly this center stops the walk with nothing
                                                        // added, a slot with another center is skipped, and
                                                        // the first empty slot takes the center. Since (0,0)
                                                        // marks an empty slot, a center at the image origin
                                                        // matches an empty slot and is never stored.
                                                        int i = 0;
                                                        while (i < 3
                                                                && (patterns[i].x != capCX[0] || patterns[i].y != capCY[0])) {
                                                            if (patterns[i].x != 0 || patterns[i].y != 0) {
                                                                i++;
                                                                continue;
                                                            }
                                                            patterns[i].x = capCX[0];
                                                            patterns[i].y = capCY[0];
                                                            // Adds one sixth of two size estimates, run-1 trace
                                                            // / 20 and run-5 trace / 28, in 1024ths; the total
                                                            // is later used as the module size. After three
                                                            // finders it averages six estimates: lengths 50 and
                                                            // 70 give (2560 + 2560) / 6 = 853 each, 2559 in
                                                            // total, about 2.5 pixels.
                                                            estimate[0] += (interLength * 1024 / 20 + outerLength * 1024 / 28) / 6;
                                                            // Collected three finder patterns?
                                                            if (i == 2) {
                                                                found = 0;
                                                                break scan;
                                                            }
                                                            break;
                                                        }
                                                        // A fourth distinct center fills no slot; instead of
                                                        // replacing a stored center, it ends the whole scan
                                                        // as not found.
                                                        if (i == 3) {
                                                            break rowSearch;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        continue;
                    }
                }
            }
            found = -1;
            break;
        }
        // found is 0 only when three centers were stored; running out of rows or meeting a fourth
        // center gives -1.
        if (found != 0) {
            return -1;
        }

        int moduleEstimate = estimate[0];
        // Best squared-size difference so far. Starting at 65536, a dimension is chosen only if
        // some difference falls below it; otherwise dimension stays 0 and the range check below
        // skips decoding.
        int squLength = 65536;
        // Squared distances between the three centers; the corner finder is the one opposite the
        // longest of them.
        int d01 = (patterns[0].x - patterns[1].x) * (patterns[0].x - patterns[1].x) + (patterns[0].y - patterns[1].y) * (patterns[0].y - patterns[1].y);
        int d02 = (patterns[0].x - patterns[2].x) * (patterns[0].x - patterns[2].x) + (patterns[0].y - patterns[2].y) * (patterns[0].y - patterns[2].y);
        int d12 = (patterns[1].x - patterns[2].x) * (patterns[1].x - patterns[2].x) + (patterns[1].y - patterns[2].y) * (patterns[1].y - patterns[2].y);
        // Mean of the two shorter squared sides and half the longest, which approximates the
        // squared leg length: legs of 100 pixels give (10000 + 10000 + 20000 / 2) / 3 = 10000.
        // When the largest values tie, the else branch keeps slot 0 as the corner.
        int qrCodeSpacing;
        // The corner pattern is the one opposite the longest side
        if (d01 > d02 && d01 > d12) {
            Point2 pt = patterns[2];
            patterns[2] = patterns[0];
            patterns[0] = pt;
            qrCodeSpacing = (d02 + d12 + d01 / 2) / 3;
        } else if (d02 > d01 && d02 > d12) {
            Point2 pt = patterns[1];
            patterns[1] = patterns[0];
            patterns[0] = pt;
            qrCodeSpacing = (d01 + d12 + d02 / 2) / 3;
        } else {
            qrCodeSpacing = (d01 + d02 + d12 / 2) / 3;
        }
        // Fix the orientation of the two other patterns
        if ((patterns[1].x - patterns[0].x) * (patterns[2].y - patterns[0].y) - (patterns[1].y - patterns[0].y) * (patterns[2].x - patterns[0].x) < 0) {
            // Swapping slots 1 and 2 makes the cross product of (p1 - p0) and (p2 - p0)
            // non-negative, so the two arms always arrive in the same winding order.
            Point2 pt = patterns[2];
            patterns[2] = patterns[1];
            patterns[1] = pt;
        }
        // Look in the list of all possible dimensions for the assumed code dimension
        for (int i = 14; i < 78; i += 4) {
            int diff;
            // Leg spans i of 14 to 74 in steps of 4 give dimensions 21 to 81. Both sides are
            // squared module sizes in 1024ths: leg² × 1024 / i² against estimate² / 1024. For leg
            // 100 and estimate 2560 the target is 6400; i = 38 gives 7091 and i = 42 gives 5804,
            // which is closer, so dimension becomes 49.
            if ((diff = Math.abs((qrCodeSpacing << 10) / (i * i) - moduleEstimate * moduleEstimate / 1024)) < squLength) {
                squLength = diff;
                dimension[0] = i + 7;
            }
        }
        // Estimate the fourth corner by mirroring the first pattern over the center
        patterns[3].copyFrom(patterns[2]);
        // Mirrors the corner finder through the midpoint of the other two: corner (0,0) with
        // finders (100,0) and (0,100) gives the estimate (100,100). Slot 4 keeps this estimate
        // while slot 2 is rewritten during the search.
        int centerX = (patterns[1].x + patterns[3].x) / 2;
        int centerY = (patterns[1].y + patterns[3].y) / 2;
        patterns[2].x = centerX + (centerX - patterns[0].x);
        patterns[2].y = centerY + (centerY - patterns[0].y);
        patterns[4].copyFrom(patterns[2]);

        // Decode code content
        int status = -1;
        int attempt = 0;
        // Up to three dimensions are tried, stopping at the first decode: the estimate, then 4
        // less, then 4 more.
        while (status != 0 && attempt < 3) {
            // Each attempt restarts the corner search from the estimate with open distance bounds;
            // a zero coordinate in slot 2 means no candidate yet.
            patterns[2].x = patterns[2].y = 0;
            maxDistance[0] = 1073741824;
            minDistance[0] = 0;
            // Only dimensions 21 to 85 are decoded. Any other value, including 0 from a failed
            // size match, goes straight to the next attempt.
            if (dimension[0] >= 21 && dimension[0] <= 85) {
                search:
                while (status != 0) {
                    int dim = dimension[0];
                    int modSize = estimate[0];
                    // The spiral starts at the estimate, or resumes from the last accepted corner
                    // when decoding at that corner failed.
                    int estX = patterns[2].x != 0 ? patterns[2].x : patterns[4].x;
                    int estY = patterns[2].y != 0 ? patterns[2].y : patterns[4].y;
                    Point2 module = new Point2();
                    Point2 pixel = new Point2();
                    // searchRange is one sixth of the code width in pixels, and distanceMargin is
                    // twice the code width times the module size, both derived from the estimate
                    // in 1024ths. Estimate 2560 and dim 49 give 20 and 244 × 2560 / 1024 = 610.
                    int searchRange = modSize * dim / 6 / 1024;
                    int distanceMargin = (modSize * dim / 1024 << 1) * modSize / 1024;
                    while (true) {
                        // The spiral ends once it has moved searchRange pixels to the left of the
                        // estimate; only the x offset is checked.
                        if (patterns[4].x - estX < searchRange) {
                            int dx = patterns[4].x - estX;
                            int dy = patterns[4].y - estY;
                            int[][] homography = new int[3][3];
                            // Walk around the estimated corner in a spiral
                            if (patterns[2].x == 0 && patterns[2].y == 0) {
                                // The first candidate is the estimate itself.
                                patterns[2].copyFrom(patterns[4]);
                            } else if (dy == 0 && dx == 0) {
                                // One step of a square spiral around the estimate, one pixel at a
                                // time: the offsets run (0,0), (1,0), (1,-1), (0,-1), (-1,-1),
                                // (-1,0), (-1,1), (0,1), (1,1), (2,1) and so on.
                                estX++;
                            } else if (dy > 0 && dx == dy) {
                                estY++;
                            } else if (Math.abs(dx) > Math.abs(dy)) {
                                estY += dx < 0 ? -1 : 1;
                            } else {
                                estX -= dy < 0 ? -1 : 1;
                            }
                            // Positions outside the image are skipped, though x equal to width and
                            // y equal to height are still let through.
                            if (estX < 0 || estY < 0 || estX > width || estY > height) {
                                continue;
                            }
                            int fx = patterns[0].x - estX;
                            int fy = patterns[0].y - estY;
                            int distSq;
                            // Candidates whose squared distance from the corner finder is not
                            // above minDistance, or is above maxDistance, are skipped without
                            // sampling.
                            if ((distSq = fx * fx + fy * fy) <= minDistance[0] || distSq > maxDistance[0]) {
                                continue;
                            }
                            // computeHomography gets the pattern points and this module span;
                            // sampleBit then maps grid coordinates through the resulting matrix.
                            module.x = dim - 7;
                            module.y = dim - 7;
                            patterns[2].x = estX;
                            patterns[2].y = estY;
                            MatrixCodeDecoder.computeHomography(patterns, module, homography);
                            int innerHit = 0;
                            int columnHit = 0;
                            int rowHit = 0;
                            // Grid coordinate 0 is the finder center, so dim - 4 is the last
                            // module and dim - 3 lies just outside the code. For c from dim - 4
                            // down to dim - 11, set samples on the outer row and column are
                            // recorded as hits, and a set sample on the last row or column counts
                            // as an inner hit.
                            for (int c = dim - 4; c > dim - 12; c--) {
                                if (rowHit == 0) {
                                    module.x = c;
                                    module.y = dim - 3;
                                    // An unmappable point returns -1. That counts as a hit on the
                                    // outer lines, but not for the inner test, which needs a value
                                    // above 0.
                                    if (sampleBit(module, homography, pixel) != 0) {
                                        rowHit = 1;
                                    }
                                }
                                if (columnHit == 0) {
                                    module.x = dim - 3;
                                    module.y = c;
                                    if (sampleBit(module, homography, pixel) != 0) {
                                        columnHit = 1;
                                    }
                                }
                                if (rowHit == 0 && columnHit == 0) {
                                    if (innerHit == 0) {
                                        module.x = c;
                                        module.y = dim - 4;
                                        if (sampleBit(module, homography, pixel) > 0) {
                                            innerHit = 1;
                                        }
                                        module.x = dim - 4;
                                        module.y = c;
                                        if (sampleBit(module, homography, pixel) > 0) {
                                            innerHit = 1;
                                        }
                                    }
                                } else if (rowHit != 0 && columnHit != 0) {
                                    // Both outer lines are set: minDistance rises to this
                                    // distance, so later candidates must lie farther out, and
                                    // sampling stops.
                                    minDistance[0] = Math.max(minDistance[0], distSq);
                                    break;
                                }
                            }
                            if (rowHit == 0 && columnHit == 0) {
                                // Neither outer line is set: candidates more than distanceMargin
                                // beyond this distance are ruled out for the rest of this attempt.
                                maxDistance[0] = Math.min(maxDistance[0], distSq + distanceMargin);
                            }
                            // A candidate passes only with both outer lines clear and at least one
                            // set module on the last row or column.
                            if (rowHit != 0 || columnHit != 0 || innerHit == 0) {
                                continue;
                            }
                            // Check the alignment pattern for larger codes
                            if (dim > 21) {
                                int rs;
                                // For dimensions above 21 the alignment pattern around (dim - 10,
                                // dim - 10) is checked. This loop runs once, for rs = 10, and
                                // requires the four modules next to that center to read zero; any
                                // set or unmappable sample rejects the candidate.
                                for (rs = 10; rs < 11; rs++) {
                                    module.x = dim - rs;
                                    module.y = dim - 11;
                                    if (sampleBit(module, homography, pixel) != 0) {
                                        break;
                                    }
                                    module.x = dim - rs;
                                    module.y = dim - 9;
                                    if (sampleBit(module, homography, pixel) != 0) {
                                        break;
                                    }
                                    module.x = dim - 11;
                                    module.y = dim - rs;
                                    if (sampleBit(module, homography, pixel) != 0) {
                                        break;
                                    }
                                    module.x = dim - 9;
                                    module.y = dim - rs;
                                    if (sampleBit(module, homography, pixel) != 0) {
                                        break;
                                    }
                                }
                                if (rs < 11) {
                                    continue;
                                }
                                int ring;
                                // The ring two modules out must then be set: three modules on each
                                // of its four sides, on rows and columns dim - 12 and dim - 8, for
                                // offsets 9 to 11. A clear or unmappable sample rejects the
                                // candidate. The alignment center itself is not sampled.
                                for (ring = 9; ring < 12; ring++) {
                                    module.x = dim - ring;
                                    module.y = dim - 12;
                                    if (sampleBit(module, homography, pixel) < 1) {
                                        break;
                                    }
                                    module.x = dim - ring;
                                    module.y = dim - 8;
                                    if (sampleBit(module, homography, pixel) < 1) {
                                        break;
                                    }
                                    module.x = dim - 12;
                                    module.y = dim - ring;
                                    if (sampleBit(module, homography, pixel) < 1) {
                                        break;
                                    }
                                    module.x = dim - 8;
                                    module.y = dim - ring;
                                    if (sampleBit(module, homography, pixel) < 1) {
                                        break;
                                    }
                                }
                                if (ring < 12) {
                                    continue;
                                }
                            }
                            // Accepted candidate: leaving this block reaches the test below with
                            // the spiral still in range.
                            patterns[2].x = estX;
                            patterns[2].y = estY;
                        }
                        int located;
                        // Arriving here in range means a candidate passed every check. Otherwise
                        // the spiral ran out, located is -1, and this attempt's search ends.
                        if (patterns[4].x - estX < searchRange) {
                            patterns[2].x = estX;
                            patterns[2].y = estY;
                            module.x = estX;
                            module.y = estY;
                            located = 0;
                        } else {
                            located = -1;
                        }
                        if (located == 0) {
                            int py = 0;
                            // Tries nine placements of the three finder points, x and y each at
                            // offsets 0, -1 and +1 pixel, until one decodes; slot 2 stays at the
                            // accepted corner.
                            while (status != 0 && py < 3) {
                                int px = 0;
                                while (status != 0 && px < 3) {
                                    int gridDim = dimension[0];
                                    int[][] homography = new int[3][3];
                                    Point2 cell = new Point2();
                                    Point2 samplePt = new Point2();
                                    byte[] grid = gridBits;
                                    Point2[] corners = new Point2[7];
                                    for (int m = 0; m < 7; m++) {
                                        corners[m] = new Point2();
                                    }
                                    int sampled;
                                    sample:
                                    {
                                        if (gridDim > 85) {
                                            sampled = -1;
                                        } else {
                                            // Clear bitmap for decoded data
                                            for (int n = 0; n < 904; n++) {
                                                // The bitmap that setBit fills starts cleared for
                                                // each try, since an earlier try may have left bits
                                                // in it.
                                                dataBuffer[n] = 0;
                                            }
                                            cell.x = gridDim - 7;
                                            cell.y = gridDim - 7;
                                            // A nonzero result from computeHomography abandons
                                            // this placement.
                                            if (MatrixCodeDecoder.computeHomography(patterns, cell, homography) != 0) {
                                                sampled = -1;
                                            } else {
                                                // Check the timing patterns
                                                int timingEnd = gridDim - 3 - 6;
                                                // Timing lines run along grid row 3 and column 3
                                                // from 3 to gridDim - 10, with odd positions
                                                // expected set and even ones zero; each mismatch
                                                // adds one error. Each line has gridDim - 12
                                                // samples, and up to one in eight of the 2 ×
                                                // (gridDim - 12) may be wrong: dimension 21 has 18
                                                // samples and allows 2 errors. An unmappable sample
                                                // abandons the placement.
                                                int timingErrors = 0;
                                                cell.y = 3;
                                                for (int n = 3; n < timingEnd; n++) {
                                                    cell.x = n;
                                                    switch (sampleBit(cell, homography, samplePt)) {
                                                        case -1:
                                                            sampled = -1;
                                                            break sample;
                                                        case 0:
                                                            timingErrors += n % 2;
                                                            break;
                                                        default:
                                                            timingErrors += (n + 1) % 2;
                                                            break;
                                                    }
                                                }
                                                cell.x = 3;
                                                for (int n = 3; n < timingEnd; n++) {
                                                    cell.y = n;
                                                    switch (sampleBit(cell, homography, samplePt)) {
                                                        case -1:
                                                            sampled = -1;
                                                            break sample;
                                                        case 0:
                                                            timingErrors += n % 2;
                                                            break;
                                                        default:
                                                            timingErrors += (n + 1) % 2;
                                                            break;
                                                    }
                                                }
                                                if (timingErrors <= 2 * (gridDim - 12) / 8) {
                                                    // Sample the module intensities into the grid
                                                    int end = gridDim - 3;
                                                    // Maps every module from grid -3 to gridDim - 4 and
                                                    // stores its intensity at (x + 3) + gridDim × (y +
                                                    // 3), so the array is row-major from the top-left
                                                    // module.
                                                    for (int j = -3; j < end; j++) {
                                                        cell.y = j;
                                                        for (int i = -3; i < end; i++) {
                                                            cell.x = i;
                                                            if (matrix.mapPoint(cell, homography, samplePt) != 0) {
                                                                sampled = -1;
                                                                break sample;
                                                            }
                                                            grid[cell.x + 3 + gridDim * (cell.y + 3)] = matrix.sampleAt(samplePt);
                                                        }
                                                    }
                                                    // Reference intensities behind the grid
                                                    int area = gridDim * gridDim;
                                                    // Slots area to area + 3 receive intensities beyond
                                                    // the grid's top-left, top-right, bottom-right and
                                                    // bottom-left corners, and slots area + 4 to area +
                                                    // 6 receive the three finder centers.
                                                    corners[0].x = -4;
                                                    corners[0].y = -4;
                                                    corners[1].x = gridDim - 2;
                                                    corners[1].y = -4;
                                                    corners[2].x = gridDim - 2;
                                                    corners[2].y = gridDim - 2;
                                                    corners[3].x = -4;
                                                    corners[3].y = gridDim - 2;
                                                    corners[4].x = 0;
                                                    corners[4].y = 0;
                                                    corners[5].x = gridDim - 7;
                                                    corners[5].y = 0;
                                                    corners[6].x = 0;
                                                    corners[6].y = gridDim - 7;
                                                    for (int k = 0; k < 7; k++) {
                                                        if (matrix.mapPoint(corners[k], homography, samplePt) != 0) {
                                                            sampled = -1;
                                                            break sample;
                                                        }
                                                        grid[area + k] = matrix.sampleAt(samplePt);
                                                    }
                                                    // The third finder's value moves to area + 7, and
                                                    // area + 6 becomes an estimate for the fourth
                                                    // corner's center: its outer value minus the mean
                                                    // outer-minus-center difference of the three
                                                    // finders. Example: outer values 200 with centers
                                                    // 20, and a fourth outer value of 190, give 190 -
                                                    // 540 / 3 = 10.
                                                    grid[area + 7] = grid[area + 6];
                                                    grid[area + 6] = (byte) ((grid[area + 2] & 0xff) - ((grid[area] & 0xff)
                                                            - (grid[area + 4] & 0xff) + (grid[area + 1] & 0xff)
                                                            - (grid[area + 5] & 0xff) + (grid[area + 3] & 0xff)
                                                            - (grid[area + 7] & 0xff)) / 3);
                                                    // contrast is the top-left outer value minus the
                                                    // corner finder's center value; one fifth of it is
                                                    // the tolerance used when classifying modules.
                                                    int contrast = grid[area] - grid[area + 4];
                                                    // Classify each module against its neighbours: 0, 1 or 2 for undecided
                                                    for (int y = 0; y < gridDim; y++) {
                                                        for (int x = 0; x < gridDim; x++) {
                                                            int value = grid[x + gridDim * y] & 0xff;
                                                            // Each module is compared with its eight neighbours.
                                                            // Positive differences sum into sumPos and negative
                                                            // ones into sumNeg, and the largest of each goes
                                                            // into maxPos and maxNeg, which start at 1 so the
                                                            // ratio test cannot divide by zero.
                                                            int sumPos = 0;
                                                            int sumNeg = 0;
                                                            int maxPos = 1;
                                                            int maxNeg = 1;
                                                            for (int c = y - 1; c < y + 2; c++) {
                                                                for (int r = x - 1; r < x + 2; r++) {
                                                                    if (r != x || c != y) {
                                                                        int val;
                                                                        if (r >= 0 && r < gridDim && c >= 0
                                                                                && c < gridDim) {
                                                                            val = value - (grid[r + c * gridDim] & 0xff);
                                                                        } else {
                                                                            // A neighbour outside the grid is compared with a
                                                                            // bilinear blend of the four outer corner values,
                                                                            // weighted by position and divided by area; at r =
                                                                            // gridDim, c = 0 the blend is the top-right value
                                                                            // alone.
                                                                            val = value - ((grid[area] & 0xff)
                                                                                    * ((gridDim - r) * (gridDim - c)) + (grid[area
                                                                                    + 1] & 0xff) * (r * (gridDim - c))
                                                                                    + (grid[area + 2] & 0xff) * (r * c)
                                                                                    + (grid[area + 3] & 0xff)
                                                                                    * ((gridDim - r) * c)) / area;
                                                                        }
                                                                        if (val < 0) {
                                                                            sumNeg -= val;
                                                                            maxNeg = Math.max(maxNeg, -val);
                                                                        } else {
                                                                            sumPos += val;
                                                                            maxPos = Math.max(maxPos, val);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            int state;
                                                            // If both extremes are small, or neither exceeds
                                                            // three times the other, the sums decide when they
                                                            // differ by more than contrast / 5, and the module
                                                            // stays undecided (2) otherwise. If one side clearly
                                                            // dominates, its sign decides, with 1 meaning the
                                                            // module is below its neighbours. Example with
                                                            // contrast 100: value 50 among neighbours of 150
                                                            // gives maxNeg 100 and maxPos 1, so state 1.
                                                            if (maxPos <= contrast / 5 && maxNeg <= contrast / 5
                                                                    || Math.max(maxPos / maxNeg, maxNeg / maxPos) <= 3) {
                                                                if (Math.abs(sumPos - sumNeg) > contrast / 5) {
                                                                    state = sumNeg > sumPos ? 1 : 0;
                                                                } else {
                                                                    state = 2;
                                                                }
                                                            } else {
                                                                state = maxNeg > maxPos ? 1 : 0;
                                                            }
                                                            moduleStates[x + gridDim * y] = (byte) state;
                                                        }
                                                    }
                                                    // Resolve undecided modules by majority of their neighbours
                                                    for (int y = 0; y < gridDim; y++) {
                                                        for (int x = 0; x < gridDim; x++) {
                                                            byte baseValue = moduleStates[x + gridDim * y];
                                                            int zeroCount = 0;
                                                            int oneCount = 0;
                                                            // An undecided module takes the majority of its
                                                            // decided neighbours; neighbours outside the grid
                                                            // count as 0 and ties give 0. States are updated in
                                                            // place, so modules later in row order see earlier
                                                            // ones already resolved.
                                                            if (baseValue == 2) {
                                                                for (int c = y - 1; c < y + 2; c++) {
                                                                    for (int r = x - 1; r < x + 2; r++) {
                                                                        if (r != x || c != y) {
                                                                            if (r >= 0 && r < gridDim && c >= 0
                                                                                    && c < gridDim) {
                                                                                if (moduleStates[r + c * gridDim] != 2) {
                                                                                    if (moduleStates[r + c * gridDim] != 0) {
                                                                                        oneCount++;
                                                                                    } else {
                                                                                        zeroCount++;
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                zeroCount++;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                int up = oneCount > zeroCount ? 1 : 0;
                                                                moduleStates[x + gridDim * y] = (byte) up;
                                                                baseValue = (byte) up;
                                                            }
                                                            // Every module, decided directly or resolved here,
                                                            // is written into the bitmap in dataBuffer at (x,
                                                            // y).
                                                            MatrixCodeDecoder.setBit(dataBuffer, gridDim, x, y, baseValue);
                                                        }
                                                    }
                                                    sampled = 0;
                                                } else {
                                                    // Timing pattern mostly wrong
                                                    sampled = -1;
                                                }
                                            }
                                        }
                                    }
                                    if (sampled == 0) {
                                        int codeDim = dimension[0];
                                        int[] ecLevel = new int[]{0};
                                        int[] maskPattern = new int[]{0};
                                        int[] version = new int[]{0};
                                        int[] blockLength = new int[]{0};
                                        byte[] block = new byte[152];
                                        byte[] inter = deinterleaved;
                                        int decoded;
                                        correct:
                                        {
                                            // readFormat fills the error level, mask and version.
                                            // A nonzero return, or a version whose 4 × version +
                                            // 17 differs from the sampled dimension, rejects this
                                            // try; version 3, for instance, requires dimension 29.
                                            if (QrDataDecoder.readFormat(dataBuffer, codeDim, ecLevel, maskPattern, version) != 0) {
                                                decoded = -1;
                                            } else if ((version[0] << 2) + 17 != codeDim) {
                                                // Code dimensions don't match with format information
                                                decoded = -1;
                                            } else if (QrDataDecoder.unmaskData(dataBuffer, codeDim, maskPattern[0], inter) == 0) {
                                                // After unmasking into inter, dataBuffer is cleared
                                                // and reused to hold the data bytes of all blocks
                                                // back to back.
                                                for (int opt = 0; opt < inter.length; opt++) {
                                                    dataBuffer[opt] = 0;
                                                }
                                                int al = 0;
                                                // Deinterleave and error-correct each block
                                                for (int pmb = 0; pmb < QrDataDecoder.getBlockCount(ecLevel[0], codeDim); pmb++) {
                                                    // Each block is taken out of the interleaved
                                                    // codewords into block along with its total length.
                                                    // The data length is that total minus the block's
                                                    // error-correction codewords, e.g. 26 total and 10
                                                    // correction leave 16.
                                                    QrDataDecoder.deinterleaveBlock(inter, codeDim, ecLevel[0], pmb, block, blockLength);
                                                    int dataLength = blockLength[0] - QrDataDecoder.getEcCodewordsPerBlock(ecLevel[0], codeDim);
                                                    // A nonzero result from the Reed-Solomon decoder on
                                                    // any block fails the whole try. Otherwise the first
                                                    // dataLength bytes of block are appended at offset
                                                    // al.
                                                    if (rsDecoder.decode(block, blockLength[0], dataLength, 2) != 0) {
                                                        decoded = -1;
                                                        break correct;
                                                    }
                                                    System.arraycopy(block, 0, dataBuffer, al, dataLength);
                                                    al += dataLength;
                                                }
                                                decoded = 0;
                                            } else {
                                                decoded = -1;
                                            }
                                        }
                                        if (decoded == 0) {
                                            int[] len = new int[]{0};
                                            // Segments are decoded from the concatenated data into
                                            // result.data. Only a zero return sets the length and,
                                            // through status, ends every loop.
                                            if (QrDataDecoder.decodeSegments(dataBuffer, dimension[0], result.data, len) == 0) {
                                                result.length = len[0];
                                                status = 0;
                                            }
                                        }
                                    }
                                    // Shifts the three finder points in x by -1, +2 and -1 after
                                    // successive tries, and in y after each row of three tries.
                                    // Both sequences sum to zero.
                                    patterns[0].x += scrDimShifts[px];
                                    patterns[1].x += scrDimShifts[px];
                                    patterns[3].x += scrDimShifts[px++];
                                }
                                patterns[0].y += scrDimShifts[py];
                                patterns[1].y += scrDimShifts[py];
                                patterns[3].y += scrDimShifts[py++];
                            }
                            // Leaves the corner loop. Unless a try decoded, the search loop
                            // resumes the spiral from the accepted corner with the narrowed
                            // distance bounds.
                            break;
                        }
                        // The spiral is exhausted, so this dimension attempt is over.
                        break search;
                    }
                }
            }
            // Adds -4, then +8, then -4, so the attempts use d, d - 4 and d + 4.
            dimension[0] += 4 * scrDimShifts[attempt++];
        }

        if (status == 0) {
            result.errorCode = 6;
            // Put reporting points in the result structure
            matrix.reportPoint(patterns[0].x, patterns[0].y, 0xFF00);
            matrix.reportPoint(patterns[1].x, patterns[1].y, 0xFF00);
            matrix.reportPoint(patterns[2].x, patterns[2].y, 0xFF00);
            matrix.reportPoint(patterns[3].x, patterns[3].y, 0xFF00);
            return 0;
        }
        return -1;
    }

    /**
     * Find the average of a block of points
     *
     * @param arr   list of pixel offsets to average
     * @param start starting index to average from
     * @param len   number of values to include in average
     * @param x     value of averaging in x direction
     * @param y     value of averaging in y direction
     */
    private void averageBlockCenter(int[] arr, int start, int len, int[] x, int[] y) {
        // Splits each pixel offset into x = offset % width and y = offset / width and returns the
        // truncated means. len must be positive, which detect's length bounds ensure.
        int centerX = 0, centerY = 0;
        for (int i = start; i < start + len; i++) {
            centerX += arr[i] % width;
            centerY += arr[i] / width;
        }
        x[0] = centerX / len;
        y[0] = centerY / len;
    }

    /**
     * Check if one bit of the code is set
     *
     * @param iv Coordinate in code grid
     * @param f  Homography matrix
     * @param pt Coordinate in raw image
     * @return 0 if code bit is zero, nonzero if code bit is set, -1 if invalid
     *         coordinate
     */
    private int sampleBit(Point2 iv, int[][] f, Point2 pt) {
        // Returns -1 when the grid point cannot be mapped into the image. Otherwise it returns the
        // masked pixel value itself rather than 0 or 1, so callers compare it with zero.
        if (matrix.mapPoint(iv, f, pt) != 0) {
            return -1;
        }
        return pixels[pt.x + pt.y * width] & bitMask;
    }

    /**
     * Used for path following into pathBuffer and scratchBuffer, for grid-to-image mapping,
     * sampling and point reporting.
     */
    private MatrixCodeDecoder matrix;
    /**
     * Row width; pixels are addressed row-major as x + y × width by the scan, by
     * averageBlockCenter and by sampleBit.
     */
    private int width;
    private int height;
    private byte[] pixels;
    /**
     * Set from detect's threshold on each call; a pixel counts as set when it shares any bit with
     * this mask.
     */
    private int bitMask;
    private ReedSolomon rsDecoder; // Reed-Solomon decoder
    private byte[] gridBits; // Sampled module intensities plus reference values
    private byte[] moduleStates; // Module state (black/white/unknown)
    private byte[] dataBytes; // Module bitmap, later the corrected data codewords
    private byte[] deinterleaved; // Unmasked codewords
}
