/*
 * Decodes Data Matrix data codewords into bytes, and separately builds the map of which codeword
 * bit sits in each module of the grid. decode copies the codewords as unsigned values and resets
 * the shared cursor, segment mode, shift and output buffer. It then loops while codewords remain
 * and hands each step to the current segment: ASCII, EDIFACT and the byte segments are handled
 * inline, while C40, X12 and Text go through decodeC40Text. Each segment advances position itself
 * and may switch segmentMode back to ASCII. placeModules uses none of this state.
 */
package unnamed;

final class DataMatrixDecoder {
    private int position;
    /**
     * Mode numbers: 0 ASCII, 1 C40, 2 X12, 3 Text, 4 EDIFACT, 5 Base 256, and 6, the mode entered
     * by codeword 248.
     */
    private int segmentMode;
    private int codewordCount;
    private int[] codewords;
    /**
     * Sized at two values per codeword, the most any segment emits per codeword it consumes: ASCII
     * digit pairs give 2, C40 gives 3 per 2 and EDIFACT gives 4 per 3.
     */
    private int[] decodedValues;
    private int outputLength;
    /**
     * In ASCII, 1 means the next value gets 128 added; in C40 and Text, 1 to 3 select the shift
     * set for the next base-40 value.
     */
    private int shift;

    DataMatrixDecoder() {
    }

    /**
     * Fills modules so that each entry holds ((codeword number - 1) << 3) | (bit - 1), walking the
     * grid diagonally from row 4, column 0. Modules no codeword reaches stay -1. The array needs
     * width * height entries. Always returns 0.
     */
    final int placeModules(short[] modules, int width, int height) {
        int i;
        // Set to -1 first because the walk treats a negative entry as still free.
        for (i = 0; i < width * height; i++) {
            modules[i] = -1;
        }
        int num = 1;
        int row = 4;
        int j = 0;
        while (true) {
            // Four corner shapes stand in for the normal shape where the walk meets the grid
            // edges, and each takes the next codeword number.
            if (row == height && j == 0) {
                int id = num;
                num++;
                markModule(height - 1, 0, id, 1, modules, width, height);
                markModule(height - 1, 1, id, 2, modules, width, height);
                markModule(height - 1, 2, id, 3, modules, width, height);
                markModule(0, width - 2, id, 4, modules, width, height);
                markModule(0, width - 1, id, 5, modules, width, height);
                markModule(1, width - 1, id, 6, modules, width, height);
                markModule(2, width - 1, id, 7, modules, width, height);
                markModule(3, width - 1, id, 8, modules, width, height);
            }
            // This shape needs width % 4 != 0 and the next one needs width % 8 == 4, so at most
            // one of the two fires at this start point.
            if (row == height - 2 && j == 0 && width % 4 != 0) {
                int id = num;
                num++;
                markModule(height - 3, 0, id, 1, modules, width, height);
                markModule(height - 2, 0, id, 2, modules, width, height);
                markModule(height - 1, 0, id, 3, modules, width, height);
                markModule(0, width - 4, id, 4, modules, width, height);
                markModule(0, width - 3, id, 5, modules, width, height);
                markModule(0, width - 2, id, 6, modules, width, height);
                markModule(0, width - 1, id, 7, modules, width, height);
                markModule(1, width - 1, id, 8, modules, width, height);
            }
            if (row == height - 2 && j == 0 && width % 8 == 4) {
                int id = num;
                num++;
                markModule(height - 3, 0, id, 1, modules, width, height);
                markModule(height - 2, 0, id, 2, modules, width, height);
                markModule(height - 1, 0, id, 3, modules, width, height);
                markModule(0, width - 2, id, 4, modules, width, height);
                markModule(0, width - 1, id, 5, modules, width, height);
                markModule(1, width - 1, id, 6, modules, width, height);
                markModule(2, width - 1, id, 7, modules, width, height);
                markModule(3, width - 1, id, 8, modules, width, height);
            }
            // This start point lies below the grid, at row height + 4 and column 2, and is checked
            // only for widths divisible by 8.
            if (row == height + 4 && j == 2 && width % 8 == 0) {
                int id = num;
                num++;
                markModule(height - 1, 0, id, 1, modules, width, height);
                markModule(height - 1, width - 1, id, 2, modules, width, height);
                markModule(0, width - 3, id, 3, modules, width, height);
                markModule(0, width - 2, id, 4, modules, width, height);
                markModule(0, width - 1, id, 5, modules, width, height);
                markModule(1, width - 3, id, 6, modules, width, height);
                markModule(1, width - 2, id, 7, modules, width, height);
                markModule(1, width - 1, id, 8, modules, width, height);
            }
            // The walk sweeps up and right two rows and two columns per step. It anchors a shape
            // only inside the grid on a module still negative, so a module already taken by a
            // corner shape is never reused.
            do {
                if (row < height && j >= 0 && modules[(width * row) + j] < 0) {
                    markCorner(row, j, num, modules, width, height);
                    num++;
                }
                row -= 2;
                j += 2;
                if (row < 0) {
                    break;
                }
            } while (j < width);
            row++;
            j += 3;
            do {
                if (row >= 0 && j < width && modules[(width * row) + j] < 0) {
                    markCorner(row, j, num, modules, width, height);
                    num++;
                }
                row += 2;
                j -= 2;
                if (row >= height) {
                    break;
                }
            } while (j >= 0);
            // The next pair of sweeps starts three rows lower and one column right, and the walk
            // stops once both row and column are past the grid.
            row += 3;
            j++;
            if (row >= height && j >= width) {
                return 0;
            }
        }
    }

    // positions outside the matrix wrap around to the opposite side
    private static void markModule(int row, int col, int id, int codewordNo, short[] modules, int width, int height) {
        if (row < 0) {
            row += height;
            col += 4 - ((height + 4) % 8);
        }
        if (col < 0) {
            col += width;
            row += 4 - ((width + 4) % 8);
        }
        modules[(width * row) + col] = (short) (((id - 1) << 3) | (codewordNo - 1));
    }

    /**
     * Places the eight bits with bit 8 at (row, col). Bits 1 and 2 go two rows up, bits 3 to 5 one
     * row up and bits 6 to 8 on the row itself, within columns col - 2 to col.
     */
    private final void markCorner(int row, int col, int id, short[] modules, int width, int height) {
        markModule(row - 2, col - 2, id, 1, modules, width, height);
        markModule(row - 2, col - 1, id, 2, modules, width, height);
        markModule(row - 1, col - 2, id, 3, modules, width, height);
        markModule(row - 1, col - 1, id, 4, modules, width, height);
        markModule(row - 1, col, id, 5, modules, width, height);
        markModule(row, col - 2, id, 6, modules, width, height);
        markModule(row, col - 1, id, 7, modules, width, height);
        markModule(row, col, id, 8, modules, width, height);
    }

    /**
     * Subtracts ((149 * (position + 1)) % 255) + 1, where position is the 0-based codeword index,
     * and adds 256 when the result is negative. At position 0 the offset is 150, so 200 gives 50
     * and 100 gives -50 + 256 = 206.
     */
    private static int unscrambleByte(int codeword, int position) {
        codeword -= ((149 * (position + 1)) % 255) + 1;
        if (codeword >= 0) {
            return codeword;
        }
        return codeword + 256;
    }

    /**
     * Returns 0 after writing outputLength bytes and a trailing zero into decodedBytes and the
     * count into decodedLength[0]. Returns -1 on a failed segment or an output array that is too
     * small. mode[0] ends holding the mode in force at the start of the last step, or 0 when there
     * are no codewords.
     */
    final int decode(byte[] codewordBytes, int codewordCount, byte[] decodedBytes, int[] decodedLength, int[] mode) {
        int i;
        int status = 0;
        this.codewords = new int[codewordCount];
        for (i = 0; i < codewordCount; i++) {
            // Java bytes are signed; adding 256 to negatives gives 0..255, so -1 becomes 255.
            this.codewords[i] = codewordBytes[i] < (byte) 0 ? codewordBytes[i] + 256 : codewordBytes[i];
        }
        this.codewordCount = codewordCount;
        this.position = 0;
        this.decodedValues = new int[(codewordCount << 1)];
        this.outputLength = 0;
        this.shift = 0;
        this.segmentMode = 0;
        mode[0] = 0;
        while (this.position < codewordCount && status == 0) {
            mode[0] = this.segmentMode;
            switch (this.segmentMode) {
                case 0: {
                    int value = this.codewords[this.position];
                    this.position++;
                    // After 235 (Upper Shift) the next value gets 128 added and the shift ends.
                    if (value >= 1 && value <= 128) {
                        // Codewords 1 to 128 carry value + 1, so 66 yields 65, or 193 while the
                        // shift is set.
                        if (this.shift == 0) {
                            this.decodedValues[this.outputLength] = value - 1;
                            this.outputLength++;
                        } else {
                            this.decodedValues[this.outputLength] = (value - 1) + 128;
                            this.outputLength++;
                            this.shift = 0;
                        }
                    } else if (value >= 130 && value <= 229) {
                        // a pair of digits
                        int digits = value - 130;
                        // Codewords 130 to 229 hold 00 to 99: 142 gives 12, emitted as '1' (49)
                        // and then '2' (50).
                        this.decodedValues[this.outputLength] = digits / 10 + 48;
                        this.outputLength++;
                        this.decodedValues[this.outputLength] = digits % 10 + 48;
                        this.outputLength++;
                    } else if (value == 230) {
                        // Latch codewords emit nothing; the new segment starts on the next loop
                        // step.
                        this.segmentMode = 1;
                    } else if (value == 231) {
                        this.segmentMode = 5;
                        this.shift = 0;
                    } else if (value == 238) {
                        // X12, decoded with C40 and Text below
                        this.segmentMode = 2;
                        this.shift = 0;
                    } else if (value == 239) {
                        this.segmentMode = 3;
                        this.shift = 0;
                    } else if (value == 240) {
                        this.segmentMode = 4;
                        this.shift = 0;
                    } else if (value == 248) {
                        this.segmentMode = 6;
                        this.shift = 0;
                    } else if (value == 232) {
                        // position has already moved past this codeword, so position <= 1 means
                        // 232 came first; it is then kept as 232, and anywhere else it becomes 29.
                        if (this.position <= 1) {
                            this.decodedValues[this.outputLength] = 232;
                            this.outputLength++;
                        } else {
                            this.decodedValues[this.outputLength] = 29;
                            this.outputLength++;
                        }
                    } else if (value == 233 || value == 234) {
                    } else if (value == 235) {
                        this.shift = 1;
                    } else if (value == 236 || value == 237 || value == 241) {
                    } else if (value == 129) {
                        // 129 and 253 move the cursor to the end, so any codewords after them are
                        // ignored.
                        this.position = this.codewordCount;
                    } else if (value == 253) {
                        this.position = this.codewordCount;
                    }
                    // Values not matched above, such as 0 or 254, produce nothing.
                    status = 0;
                    break;
                }
                case 1:
                case 2:
                    status = decodeC40Text();
                    break;
                case 3:
                    status = decodeC40Text();
                    break;
                case 4: {
                    // three codewords hold four 6-bit values
                    int result = 0;
                    boolean unlatched = false;
                    int[] values = new int[4];
                    while (this.position < this.codewordCount && !unlatched) {
                        // This check can only fail when EDIFACT is entered, because the check
                        // after each triple already returns to ASCII when fewer than three
                        // codewords remain.
                        if (this.position + 2 >= this.codewordCount) {
                            result = -1;
                            break;
                        }
                        // The three codewords form 24 bits, split from high to low into four 6-bit
                        // values.
                        values[0] = (this.codewords[this.position] & 252) >> 2;
                        values[1] = ((this.codewords[this.position] & 3) << 4) | ((this.codewords[this.position + 1] & 240) >> 4);
                        values[2] = ((this.codewords[this.position + 1] & 15) << 2) | ((this.codewords[this.position + 2] & 192) >> 6);
                        values[3] = this.codewords[this.position + 2] & 63;
                        this.position += 3;
                        for (int j = 0; j < 4; j++) {
                            // Value 31 ends the segment and returns to ASCII at the next codeword
                            // boundary; the rest of that codeword is dropped.
                            if (values[j] == 31) {
                                unlatched = true;
                                this.segmentMode = 0;
                                // Leaves the cursor on the codeword that holds the last bit of the
                                // terminator. With the terminator at j = 1, (6 + 13) >> 3 = 2, so
                                // the cursor ends two codewords into the triple; at j = 0 it ends
                                // one codeword in.
                                this.position -= 3 - ((6 * j + 13) >> 3);
                                break;
                            }
                            // Values with bit 5 clear get 64 added: 1 gives 65 ('A'), while 33
                            // stays 33 ('!').
                            this.decodedValues[this.outputLength] = values[j] ^ (((values[j] & 32) ^ 32) << 1);
                            this.outputLength++;
                        }
                        // The last one or two codewords are ASCII.
                        if (this.codewordCount - this.position < 3) {
                            this.segmentMode = 0;
                            break;
                        }
                    }
                    status = result;
                    break;
                }
                case 5: {
                    int codewordIndex = this.position;
                    int dataLength = unscrambleByte(this.codewords[this.position], codewordIndex);
                    codewordIndex++;
                    this.position++;
                    // The first value is the length: 0 means all remaining codewords, and 250 or
                    // more combines with the next codeword, so 250 followed by 10 gives 1 * 250 +
                    // 10 = 260.
                    if (dataLength == 0) {
                        dataLength = this.codewordCount - this.position;
                    } else if (dataLength >= 250) {
                        if (this.position >= this.codewordCount) {
                            status = -1;
                            break;
                        }
                        dataLength = ((dataLength - 249) * 250) + unscrambleByte(this.codewords[this.position], codewordIndex);
                        codewordIndex++;
                        this.position++;
                    }
                    status = 0;
                    for (i = 0; i < dataLength; i++) {
                        if (this.position >= this.codewordCount) {
                            status = -1;
                            break;
                        }
                        this.decodedValues[this.outputLength] = unscrambleByte(this.codewords[this.position], codewordIndex);
                        this.outputLength++;
                        this.position++;
                        codewordIndex++;
                    }
                    if (status == 0) {
                        this.segmentMode = 0;
                    }
                    break;
                }
                case 6: {
                    // Unscrambles every remaining codeword with no length prefix, then returns to
                    // ASCII with the cursor at the end.
                    int codewordIndex = this.position;
                    int dataLength = this.codewordCount - this.position;
                    for (i = 0; i < dataLength; i++) {
                        this.decodedValues[this.outputLength] = unscrambleByte(this.codewords[this.position], codewordIndex);
                        this.outputLength++;
                        this.position++;
                        codewordIndex++;
                    }
                    this.segmentMode = 0;
                    status = 0;
                    break;
                }
                default:
                    return -1;
            }
        }
        // A failed segment fails the decode. The output needs one spare byte for the trailing zero.
        if (status != 0 || decodedBytes == null || this.outputLength >= decodedBytes.length) {
            return -1;
        }
        for (i = 0; i < this.outputLength; i++) {
            decodedBytes[i] = this.decodedValues[i] > 127 ? (byte) (this.decodedValues[i] - 256) : (byte) this.decodedValues[i];
        }
        decodedBytes[this.outputLength] = (byte) 0;
        decodedLength[0] = this.outputLength;
        return 0;
    }

    /**
     * Decodes one pair of C40 (mode 1), X12 (mode 2) or Text (mode 3) codewords. A shift set by the
     * last value of a pair carries into the next call.
     */
    private final int decodeC40Text() {
        // With fewer than two codewords left, decoding continues in ASCII.
        if (this.position + 1 > this.codewordCount - 1) {
            this.segmentMode = 0;
            return 0;
        }
        // two codewords hold three values in base 40
        int c40Value = ((this.codewords[this.position] << 8) + this.codewords[this.position + 1]) - 1;
        // Example: codewords 91 and 11 give 91 * 256 + 11 - 1 = 23306, which is 14, 22, 26, and
        // C40 decodes these to 'A', 'I', 'M'.
        int[] c40Values = new int[]{c40Value / 1600, (c40Value / 40) % 40, c40Value % 40};
        this.position += 2;
        for (int i = 0; i < 3; i++) {
            if (this.segmentMode == 2) {
                // X12: CR, '*', '>' and space, then '0'..'9' and 'A'..'Z'.
                int v = c40Values[i];
                // 4 to 13 add 44 to give '0' to '9', and 14 to 39 add 51 to give 'A' to 'Z'.
                this.decodedValues[this.outputLength] = v < 4 ? "\r*> ".charAt(v) : v < 14 ? v + 44 : v + 51;
                this.outputLength++;
            } else if (this.shift == 0) {
                // In the basic set, 0 to 2 pick shift set 1 to 3 for the next value only and 3 is
                // a space. 4 to 13 are digits, and 14 to 39 are 'A' to 'Z' in C40 and 'a' to 'z'
                // in Text.
                if (c40Values[i] <= 2) {
                    this.shift = c40Values[i] + 1;
                } else if (c40Values[i] == 3) {
                    this.decodedValues[this.outputLength] = 32;
                    this.outputLength++;
                } else if (c40Values[i] <= 13) {
                    this.decodedValues[this.outputLength] = c40Values[i] - 13 + 57;
                    this.outputLength++;
                } else if (c40Values[i] <= 39) {
                    if (this.segmentMode == 1) {
                        this.decodedValues[this.outputLength] = c40Values[i] - 39 + 90;
                        this.outputLength++;
                    } else if (this.segmentMode == 3) {
                        this.decodedValues[this.outputLength] = c40Values[i] - 39 + 122;
                        this.outputLength++;
                    }
                }
            } else if (this.shift == 1) {
                this.decodedValues[this.outputLength] = c40Values[i];
                this.outputLength++;
                this.shift = 0;
            } else if (this.shift == 2) {
                // Shift 2 maps 0-14 to 33-47, 15-21 to 58-64 and 22-26 to 91-95; other values emit
                // nothing but still clear the shift.
                if (c40Values[i] <= 14) {
                    this.decodedValues[this.outputLength] = c40Values[i] + 33;
                    this.outputLength++;
                } else if (c40Values[i] <= 21) {
                    this.decodedValues[this.outputLength] = c40Values[i] + 43;
                    this.outputLength++;
                } else if (c40Values[i] <= 26) {
                    this.decodedValues[this.outputLength] = c40Values[i] + 69;
                    this.outputLength++;
                }
                this.shift = 0;
            } else if (this.shift == 3) {
                // In Text, 0 gives 96, 1-26 give 'A'-'Z', and higher values add 96, so 27 gives
                // 123.
                if (this.segmentMode == 1) {
                    this.decodedValues[this.outputLength] = c40Values[i] + 96;
                    this.outputLength++;
                } else if (this.segmentMode == 3) {
                    if (c40Values[i] == 0) {
                        this.decodedValues[this.outputLength] = c40Values[i] + 96;
                        this.outputLength++;
                    } else if (c40Values[i] <= 26) {
                        this.decodedValues[this.outputLength] = c40Values[i] - 26 + 90;
                        this.outputLength++;
                    } else {
                        this.decodedValues[this.outputLength] = c40Values[i] - 31 + 127;
                        this.outputLength++;
                    }
                }
                this.shift = 0;
            }
        }
        // A 254 after the pair returns to ASCII and is consumed. A single remaining codeword is
        // read as ASCII without one, and having no codewords left also ends the segment.
        if (this.position < this.codewordCount) {
            if (this.codewords[this.position] == 254) {
                this.segmentMode = 0;
                this.position++;
                this.shift = 0;
            } else if (this.position + 1 == this.codewordCount) {
                // A single codeword left is ASCII.
                this.segmentMode = 0;
                this.shift = 0;
            }
        } else {
            this.segmentMode = 0;
        }
        return 0;
    }
}
