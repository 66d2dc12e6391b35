/*
 * Draws a dot code for a bookmark into a rectangle, leaving the drawing of dots, the frame and a
 * bitmap to subclasses through three abstract hooks. render picks one of eight cell patterns from
 * three bits of the bookmark and packs the bookmark's bits into a buffer in that pattern's cell
 * order. It then computes a checksum over the buffer, lays out the frame and the optional bitmap
 * area, and places one dot per data, marker or check cell. The pattern and anchor tables come from
 * CodeTables. Subclasses are called in the order fillBar, then drawBitmap, then fillDot per cell,
 * and nothing after fillBar is drawn if it returns non-zero.
 */
package unnamed;

public abstract class CodeRenderer implements CodeTables {
    
    /**
     * Draws one dot centred on the given point; filled is 1 for a set cell and 0 for an empty one,
     * and render passes 90% of the dot pitch as blockSize.
     */
    protected abstract void fillDot(Object data, Point2 topLeft, int blockSize, int filled);
    
    /**
     * Draws the square frame; a non-zero return stops render before any bitmap or dot is drawn and
     * is passed back to render's caller.
     */
    protected abstract int fillBar(Object data, Point2 topLeft, Point2 bottomRight, int blockSize, int arc);
    
    /**
     * Receives the bookmark array and the box spanned by the pattern's anchor cells; render
     * ignores the return value.
     */
    protected abstract int drawBitmap(Object data, byte[] bitmap, Point2 topLeft, Point2 bottomRight);
    
    // passing this array skips the data and checksum encoding
    protected static final byte[] sentinel = new byte[16];
    
    /**
     * Returns -1 if the pattern has more than two marker-bit cells, -2 if it has more than eight
     * header cells, and otherwise whatever fillBar returns; the bookmark must hold enough bytes
     * for every data cell read from bit 15 on.
     */
    public final int render(Object data, byte[] bookmark, Point2 topLeft, Point2 bottomRight) {
        // Half the shorter side of the rectangle, so the code is drawn in a square centred in it;
        // for a 240 by 180 rectangle maxLength is 90 and the square is 180 wide.
        int maxLength = (bottomRight.x - topLeft.x < bottomRight.y - topLeft.y) ? bottomRight.x - topLeft.x >> 1 : bottomRight.y - topLeft.y >> 1;
        Point2 localTopLeft = new Point2();
        Point2 localBottomRight = new Point2();
        localTopLeft.x = ((bottomRight.x + topLeft.x) >> 1) - maxLength;
        localTopLeft.y = ((bottomRight.y + topLeft.y) >> 1) - maxLength;
        localBottomRight.x = ((bottomRight.x + topLeft.x) >> 1) + maxLength;
        localBottomRight.y = ((bottomRight.y + topLeft.y) >> 1) + maxLength;
        // Bit 0 of the first byte and the top two bits of the second form a pattern index from 0
        // to 7; for the bytes 0x01 and 0x80 it is 4 | 2 = 6.
        int symbolNo = ((bookmark[0] & 0x01) << 2) | ((bookmark[1] & 0xc0) >> 6);
        byte[] symbol = patterns[symbolNo];
        int dataKBits = 0;
        // Cell codes 1, 5 and 6 each carry one bit of the packed buffer; every loop here reads the
        // first 149 cells of the pattern.
        for (int i = 0; i < 149; i++) {
            if (symbol[i] == 5 || symbol[i] == 6 || symbol[i] == 1) {
                dataKBits++;
            }
        }
        // Has one spare byte beyond the bit count; a new array starts at zero, so only set bits
        // need to be written.
        byte buf[] = new byte[dataKBits + 1];
        int checksum = 0;
        // When the bookmark is the sentinel, buf and checksum stay zero and every data and check
        // dot is drawn empty.
        if (bookmark != sentinel) {
            int errorCode = 0;
            short headerBit = 0;
            short markerBit = 0;
            short bufBit = 0;
            // Source bits start at bit 15, the lowest bit of the second byte, and are read most
            // significant bit first through the following bytes.
            short sourceBit = 15;
            fill:
            for (int i = 0; i < 149; i++) {
                switch (symbol[i]) {
                    case 1:
                        // Bit n lives in byte n >> 3 at position 7 - n % 8, so bit 16 is the top
                        // bit of the third byte.
                        if ((bookmark[sourceBit >> 3] >> 7 - sourceBit % 8 & 1) == 1) {
                            buf[bufBit >> 3] |= 1 << 7 - bufBit % 8;
                        }
                        sourceBit += 1;
                        bufBit += 1;
                        break;
                    
                    case 5:
                        // The first marker cell is written as 1 and the second as 0; a third one
                        // makes the pattern invalid.
                        switch (markerBit) {
                            case 0:
                                buf[bufBit >> 3] |= 1 << 7 - bufBit % 8;
                                break;
                                
                            case 1:
                                break;
                                
                            default:
                                errorCode = -1;
                                break fill;
                        }
                        markerBit++;
                        bufBit++;
                        break;
                    
                    case 4:
                    default:
                        break;
                    
                    case 6:
                        // Header cells copy bit 0 of the first byte and then bits 7 down to 1 of
                        // the second, so the first three header cells repeat the pattern index.
                        switch (headerBit) {
                            case 7:
                                buf[bufBit >> 3] |= (bookmark[1] >> 1 & 1) << 7 - bufBit % 8;
                                break;
                                
                            case 6:
                                buf[bufBit >> 3] |= (bookmark[1] >> 2 & 1) << 7 - bufBit % 8;
                                break;
                                
                            case 5:
                                buf[bufBit >> 3] |= (bookmark[1] >> 3 & 1) << 7 - bufBit % 8;
                                break;
                                
                            case 4:
                                buf[bufBit >> 3] |= (bookmark[1] >> 4 & 1) << 7 - bufBit % 8;
                                break;
                                
                            case 3:
                                buf[bufBit >> 3] |= (bookmark[1] >> 5 & 1) << 7 - bufBit % 8;
                                break;
                                
                            case 2:
                                buf[bufBit >> 3] |= (bookmark[1] >> 6 & 1) << 7 - bufBit % 8;
                                break;
                                
                            case 1:
                                buf[bufBit >> 3] |= (bookmark[1] >> 7 & 1) << 7 - bufBit % 8;
                                break;
                                
                            case 0:
                                buf[bufBit >> 3] |= (bookmark[0] & 1) << 7 - bufBit % 8;
                                break;
                                
                            default:
                                errorCode = -2;
                                break fill;
                        }
                        headerBit += 1;
                        bufBit += 1;
                        break;
                }
            }
            // An invalid pattern returns here, before any drawing call is made.
            if (errorCode != 0) {
                return errorCode;
            }
            int checkBits = 0;
            for (int i = 0; i < 149; i++) {
                if (symbol[i] == 4) {
                    checkBits++;
                }
            }
            
            // 10-bit CRC over the packed data bits
            checksum = 0x3ff;
            // With ten check cells, topBit is 0x200 and each byte is shifted left by 2 so that its
            // top bit lines up with topBit.
            int topBit = 1 << checkBits - 1;
            // Counts the bytes that hold data bits, rounded up, so 75 bits give 10 bytes; the
            // remaining zero bytes of buf are not fed in.
            int byteCount = dataKBits + 7 >> 3;
            for (int i = 0; i < byteCount; i++) {
                checksum ^= buf[i] << checkBits - 8;
                // Each of the 8 rounds shifts left and, when the top bit was set, XORs in the
                // polynomial 0x233; the mask after each byte keeps the low ten bits.
                for (byte bit = 8; bit > 0; bit--) {
                    if ((checksum & topBit) != 0) {
                        checksum = checksum << 1 ^ 0x233;
                    } else {
                        checksum <<= 1;
                    }
                }

                checksum &= 0x3ff;
            }

        }
        Point2 center = new Point2();
        Point2 barTopLeft = new Point2();
        Point2 barBottomRight = new Point2();
        Point2 bitmapTopLeft = new Point2();
        Point2 bitmapBottomRight = new Point2();
        short rowStart = 0;
        int width = localBottomRight.x - localTopLeft.x;
        int height = localBottomRight.y - localTopLeft.y;
        center.x = localTopLeft.x + (width >> 1);
        center.y = localTopLeft.y + (height >> 1);
        // the distance between the first two marker cells gives the row length
        int markerSpan = 1;
        int pos;
        // Skips ahead to the first marker cell, code 3.
        for (pos = 0; pos < 149 && symbol[pos] != 3; pos++) {
            ;
        }
        pos++;
        // Counts from the cell after it up to and including the next marker, so markers at cells 0
        // and 10 give markerSpan 11 and thus 12 columns.
        for (; pos < 149; pos++) {
            markerSpan++;
            if (symbol[pos] == 3) {
                break;
            }
        }
        int columns = markerSpan + 1;
        // There are two more rows than columns; rowHalf and columnHalf round up, so 12 columns
        // give 14 rows, rowHalf 7 and columnHalf 6.
        int rowCount = columns + 2;
        int rowHalf = (rowCount >> 1) + rowCount % 2;
        int columnHalf = (columns >> 1) + columns % 2;
        // Pitch, frame width and gap are fixed proportions of the square's width; for width 200
        // and 12 columns the divisor is 251040, giving pitch 13, frame 10, gap 7, codeSize 190 and
        // rowPitch 163 / 14 = 11.
        int dotPitch = (width * 17320) / (43200 + columns * 17320);
        int frameWidth = (width * 12700) / (43200 + columns * 17320);
        int frameGap = (width * 8900) / (43200 + columns * 17320);
        int codeSize = dotPitch * columns + frameWidth * 2 + frameGap * 2;
        int rowPitch = (codeSize - (frameWidth * 2 + frameGap)) / rowCount;
        // When the code is narrower than the square, the frame is inset by half the difference on
        // every side; with width 200 and codeSize 190 that is 5 pixels.
        if (width > codeSize) {
            barBottomRight.x = localBottomRight.x - (width - codeSize >>> 1);
            barBottomRight.y = localBottomRight.y - (width - codeSize >>> 1);
            barTopLeft.x = localTopLeft.x + (width - codeSize >>> 1);
            barTopLeft.y = localTopLeft.y + (width - codeSize >>> 1);
        } else {
            barBottomRight.x = localBottomRight.x + (width - codeSize >>> 1);
            barBottomRight.y = localBottomRight.y + (width - codeSize >>> 1);
            barTopLeft.x = localTopLeft.x - (width - codeSize >>> 1);
            barTopLeft.y = localTopLeft.y - (width - codeSize >>> 1);
        }
        // The anchor table gives the first and last row and column of the bitmap area for this
        // pattern; rows are placed relative to the centre row, rowHalf - 1.
        byte startRow = anchors[symbolNo][0];
        byte startColumn = anchors[symbolNo][1];
        if (startRow < rowHalf) {
            bitmapTopLeft.y = center.y - (rowHalf - 1 - startRow) * rowPitch - (rowPitch >> 1) + rowPitch % 2;
        } else {
            bitmapTopLeft.y = center.y + (startRow - (rowHalf - 1)) * rowPitch - (rowPitch >> 1) + rowPitch % 2;
        }
        if (startColumn < columns / 2) {
            bitmapTopLeft.x = center.x - (columnHalf - 1 - startColumn) * dotPitch - (rowPitch >> 1) + rowPitch % 2;
        } else {
            bitmapTopLeft.x = center.x + (startColumn - (columnHalf - 1)) * dotPitch - (rowPitch >> 1) + rowPitch % 2;
        }
        // Odd rows sit half a dot pitch further left, matching the dot layout below.
        bitmapTopLeft.x -= startRow % 2 * (dotPitch >> 1);
        byte endRow = anchors[symbolNo][2];
        byte endColumn = anchors[symbolNo][3];
        if (endRow < rowHalf) {
            bitmapBottomRight.y = center.y - (rowHalf - 1 - endRow) * rowPitch + (rowPitch >> 1) + rowPitch % 2;
        } else {
            bitmapBottomRight.y = center.y + (endRow - (rowHalf - 1)) * rowPitch + (rowPitch >> 1) + rowPitch % 2;
        }
        if (endColumn < columns / 2) {
            bitmapBottomRight.x = center.x - (columnHalf - 1 - endColumn) * dotPitch + (rowPitch >> 1) + rowPitch % 2;
        } else {
            bitmapBottomRight.x = center.x + (endColumn - (columnHalf - 1)) * dotPitch + (rowPitch >> 1) + rowPitch % 2;
        }
        bitmapBottomRight.x -= endRow % 2 * (dotPitch >> 1);
        int result;
        // The frame's corner arc is half the frame width plus the gap plus one pitch, 5 + 7 + 13 =
        // 25 in the example above.
        if ((result = fillBar(data, barTopLeft, barBottomRight, frameWidth, (frameWidth >> 1) + frameGap + dotPitch)) == 0) {
            // A -1 in both the start row and the end row marks a pattern with no bitmap area.
            if (anchors[symbolNo][0] != -1 || anchors[symbolNo][2] != -1) {
                drawBitmap(data, bookmark, bitmapTopLeft, bitmapBottomRight);
            }
            int row = 0;
            int column = 0;
            // Uses width for both coordinates because the local area is square.
            Point2 origin = new Point2(localTopLeft.x + (width >> 1), localTopLeft.y + (width >> 1));
            Point2 dot = new Point2();
            short dataBit = 0;
            short checkBit = 0;
            for (int i = 0; i < 149; i++) {
                // rows alternate between full and one cell shorter
                if (i == rowStart) {
                    if (row < rowHalf) {
                        dot.y = origin.y - (rowHalf - 1 - row) * rowPitch;
                    } else {
                        dot.y = origin.y + (row - (rowHalf - 1)) * rowPitch;
                    }
                    // Row 0 takes columns - 1 cells and odd rows take columns cells, so with 12
                    // columns, cells 0 to 10 form row 0 and cells 11 to 22 form row 1.
                    if (row % 2 != 0) {
                        rowStart += columns;
                    } else {
                        rowStart += columns - 1;
                    }
                    row++;
                    column = 0;
                }
                if (column < columns >> 1) {
                    dot.x = origin.x - (columnHalf - 1 - column) * dotPitch;
                } else {
                    dot.x = origin.x + (column - (columnHalf - 1)) * dotPitch;
                }
                // row has already been advanced, so this shifts the 0-based odd rows left by half
                // a pitch, like the bitmap box above.
                dot.x -= (1 - row % 2) * (dotPitch >> 1);
                column++;
                switch (symbol[i]) {
                    case 1:
                    case 5:
                    case 6:
                        // Data bits are read back in the same most-significant-first order they
                        // were packed in, so dataBit walks buf exactly as bufBit did.
                        if ((buf[dataBit / 8] & 1 << 7 - dataBit % 8) != 0) {
                            fillDot(data, dot, dotPitch * 9000 / 10000, 1);
                        } else {
                            fillDot(data, dot, dotPitch * 9000 / 10000, 0);
                        }
                        dataBit++;
                        break;
                    case 3:
                        // Marker cells are always drawn filled, whatever the buffer holds.
                        fillDot(data, dot, dotPitch * 9000 / 10000, 1);
                        break;
                    case 4:
                        // Check cells take the checksum from its lowest bit upward.
                        if ((checksum & 1 << checkBit) != 0) {
                            fillDot(data, dot, dotPitch * 9000 / 10000, 1);
                        } else {
                            fillDot(data, dot, dotPitch * 9000 / 10000, 0);
                        }
                        checkBit++;
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }
    
}
