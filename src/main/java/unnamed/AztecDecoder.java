/*
 * Finds an Aztec bullseye in the binary image of a MatrixCodeDecoder, then samples and checks the
 * 149 mode-message bits around it. decode scans the middle row rightward for a long closed
 * outline. sampleRings looks for four orientation marks beside that outline. readBits samples a
 * staggered 13-row grid through a homography built from the marks. checkModeMessage orders, splits
 * and CRC-checks the bits into the ResultBuffer. The mask field is set at the start of decode,
 * before any tracing, and decides which pixel bits count as set.
 */
package unnamed;

/**
 * Aztec code decoder
 */
public final class AztecDecoder {

  private MatrixCodeDecoder matrix;

  private int width, height;
  private byte[] bits;

  /**
   * Pixel bits that count as set for ring and mark tracing; readBits samples the lowest pixel bit
   * regardless of mask.
   */
  private int mask;

  
  AztecDecoder(MatrixCodeDecoder decoder) {
    matrix = decoder;

    width = matrix.width; height = matrix.height;
    bits = matrix.pixels;
  }


  /*
   * Locates the bullseye and reads the mode message into result.
   * Returns 0 on success, -1 otherwise.
   */
  final int decode(int flips, ResultBuffer result) {

    // Holds the sampled bits packed most significant bit first; 20 bytes leave room for 160. Five
    // corner slots are needed because sampleRings may store a fifth mark before it gives up.
    byte[] data = new byte[20];
    Point2[] corners = new Point2[5];
    for ( int i = 0; i < corners.length; i ++ )
      corners[i] = new Point2();

    int[] span = new int[1];
    int[] length = new int[1];


    // 0xFFFFFFFF is -1, so the first offset++ starts the scan at the center pixel.
    int status = -1, offset = 0xFFFFFFFF;

    mask = flips;

    result.errorCode = 4;
    result.flags = 0;

    /*
     * Scan outward from the image center for the bullseye ring,
     * each retry starting past the previous hit
     */
    while ( status != 0 ) {
      //
      status = -1;

      offset ++;

      int center, min, max;
      // Scan the row through the image center
      center = width / 2 + width * (height / 2 - 1);
      min = center - width / 2;
      max = center + width / 2;

      span[0] = 0;

      int l, r;

      length[0] = 0;

      l = center + offset; r = center - offset;

      int fatness = -1;

      while ( r > min || l < max )
      {
        // l to right
        if ( l < max ) {
          // A set pixel with an unset left neighbour is the left edge of a run. Its outline is
          // traced into pathBuffer starting at position span[0], and the step count is returned.
          if ( (bits[l] & mask) != 0 && ((bits[l - 1] & mask) == 0) ) {
            length[0] = matrix.followPath(l, matrix.pathBuffer,
                                   span, mask);
            if ( length[0] > 160 &&  length[0] < matrix.capacity) {
              fatness = l - center; break;
            }
          }
        }

        r --; l ++;
      }

      // fatness is the hit's distance right of center. Storing it in offset makes the next retry,
      // after offset++, begin one pixel past this hit; -1 (no hit) ends the search.
      offset = fatness;

      if ( offset == -1 ) {
        break;
      }

      // Locate the four orientation marks, trying two mark spacings
      if ( sampleRings(span[0], length[0],
          corners, (110 * length[0]) / 1000) != 0
        && sampleRings(span[0], length[0],
          corners, (130 * length[0]) / 1000) != 0 ) {
        // Mark spacing is tried at 11% and then 13% of the ring length, e.g. 22 then 26 steps for
        // a 200-step ring; if both fail the scan resumes right of this ring.
        continue;
      }

      // Re-sequence corners
      Point2 swap = corners[1];
      // Reverses the order in which marks were collected, giving 0,3,2,1.
      corners[1] = corners[3];
      corners[3] = swap;

      // Clear the bit buffer
      for ( int i = 0; i < 20; i ++ )
        data[i] = 0;

      int scan = readBits(data, corners);

      if ( scan == 0 )
      { 
        scan = checkModeMessage(data, result);

        // Check again with rotated corners
        if ( scan != 0 ) {
          // If the first reading fails the check, the corners are shifted one slot so the grid
          // starts from the next mark, and the bits are sampled again into a cleared buffer.
          Point2 tmp = corners[0];

          for ( int i = 0; i < 20; i ++ )
            data[i] = 0;

          corners[0] = corners[1];  corners[1] = corners[2];
          corners[2] = corners[3];  corners[3] = tmp;

          if ( readBits(data, corners) == 0 )
            scan = checkModeMessage(data, result);
        }

        if ( scan == 0 ) {
          status = 0;
        }
      }
    }

    if ( status != 0 )
      return -1;

    matrix.reportPoint(corners[0].x, corners[0].y, 0xff00);
    matrix.reportPoint(corners[1].x, corners[1].y, 0xff00);
    matrix.reportPoint(corners[2].x, corners[2].y, 0xff00);
    matrix.reportPoint(corners[3].x, corners[3].y, 0xff00);

    return 0;
  }
  

  /*
   * Walks the ring path and locates four orientation marks
   * beside it, storing their centers in coord
   */
  private final int sampleRings(int arm, int armLen,
                                Point2 coord[], int separate) {
    int code = arm + armLen;

    int minDist = (separate * separate / 25);
    // r and l are chosen so that (i - r) % armLen and (i - l) % armLen land separate and
    // separate/2 steps behind i, wrapping past the start. With separate 22 and armLen 200, i = arm
    // reads position arm+178.
    int r = arm + separate - armLen;
    int l = arm + separate / 2 - armLen;
    int found = 0;
    int buffer[] = matrix.pathBuffer;

    for ( int i = arm; i < code; i ++ )
    {
      Point2 p1 = new Point2();
      Point2 p2 = new Point2();
      Point2 p3 = new Point2();
      Point2 p4 = new Point2();
      Point2 p5 = new Point2();

      int idx1 = buffer[i];
      int idx2 = buffer[arm + ((i - r) % armLen)];
      int idx3 = buffer[arm + ((i - l) % armLen)];

      p1 .x =  idx1 % width; p1 .y = idx1 / width;
      p2 .x =  idx2 % width; p2 .y = idx2 / width;
      p3 .x =  idx3 % width; p3 .y = idx3 / width;

      // p4 is the midpoint of the chord from p2 to p1, and p5 lies halfway from p3 to p4.
      p4 .x = (p1 .x + p2 .x) / 2; p4 .y = (p1 .y + p2 .y) / 2;
      p5 .x = (p3 .x + p4 .x) / 2; p5 .y = (p3 .y + p4 .y) / 2;

      idx1 = p4.x + p4.y * width;  idx2 = p5 .x + p5 .y * width;

      // Identify edge projections..
      if ( (((bits[idx1-1] | bits[idx1+1]) & mask) != 0
          && ((bits[idx2 ] &  mask) == 0) ) == false ) {
        continue;
      }

      // A candidate needs a set pixel beside the chord midpoint and an unset one at p5. It is also
      // dropped when the midpoint lies within separate/5 of p3 (squared limit 484/25 = 19 for
      // separate 22).
      int dx = (p4 .x - p3 .x), dy = (p4 .y - p3 .y);

      if (dx * dx + dy * dy < minDist)
        continue;

      if ((bits[idx1+1] & mask) != 0)
        idx1 ++;
      else
        idx1 --;

      //
      int path[] = matrix.scratchBuffer;
      Point2 prime = coord[found];

      int status = -1, steps;

      // An outline counts as a mark only with more than 5 and fewer than 12% of the ring's steps
      // (under 24 for 200). The edge search walks left at most width/10 pixels, never below index
      // 1.
      int max = (armLen * 120) / 1000;
      idx2 = Math.max(idx1 - (width / 10), 1);

      int[] path_len = new int[1];

      // Locate bitmap-set data
      while (idx1 > idx2 &&
              ((bits[idx1] & mask) == 0
              || (bits[idx1-1] & mask) != 0) )
        idx1 --;

      steps = idx1 == idx2 ? -1 : matrix.followPath(idx1, path, path_len, mask);

      if ( steps > 5 && steps < max ) {
        int cox = 0, coy = 0;

        for ( int k = path_len[0]; k < path_len[0] + steps; k ++ )
        {
          int idx = path[k];

          cox += idx % width;
          coy += idx / width;
        }
        // Mark center is the mean of its outline
        prime .x = cox / steps; prime .y = coy / steps;
        status = 0;
      }

      if ( status != 0 )
        continue;

      // Skipping 1.5 spacings of ring keeps the same mark from being found twice.
      i += separate * 3 / 2;

      if ( ++ found == 4 )
        i += separate * 3 / 2;

      // A fifth mark ends the search, and since found is then not 4 the call fails.
      if ( found > 4 )
        break;
    }

    if ( found != 4 )
      return -1;
    else
      return 0;
  }


  private final int readBits(byte[] container, Point2[] corners)
  {
    int count = 0;
    Point2 p = new Point2(), plotted = new Point2();

    int[][] transform = new int[3][3];

    // Grid extent passed to the homography
    p.x = 20; p.y = 12;

    if ( (MatrixCodeDecoder.computeHomography(corners, p, transform)) != 0)
      return -1;

    for ( p.y = 0; p.y < 13; p.y ++ )
    {
      // Even rows sample x = 0,2,…,20 (11 points) and odd rows x = -1,1,…,21 (12 points). The 13
      // rows therefore give 7×11 + 6×12 = 149 bits, the count checkModeMessage reads.
      for ( p.x = -(p.y % 2); p.x < 21 + p.y % 2; p.x += 2 )
      {
        if ( matrix.mapPoint(p, transform, plotted) != 0 )
          return -1;

        // Nearest neighbor match
        if ( (bits[plotted.x + width * plotted.y] & 1) != 0) {
          container[count / 8] |= ((1 << (7 - (count % 8))));
        }

        count ++;
      }
    }

    return 0;
  }


  private static int checkModeMessage( byte[] inData, ResultBuffer result )
  {
    /*
     * Split the mode message into codeword bits, data bits,
     * a mode selector and a 10-bit checksum
     */
    byte[] cwords = new byte[20];
    byte[] bits = new byte[20];
    byte[] data = new byte[20];

    byte cTable[];
    byte cIndex = 0;
    int cLength = 0, cNibble = 0, bitsLength = 0, modeCount = 0, i, j;

    short chksSent = 0, chksCalc;

    // Normal reading order
    if ( (inData[0] & 32) != 0) {
      System.arraycopy(inData, 0, data, 0, 20);
    }
    // Handle backwards reading..
    else if ( (inData[18] & 32) != 0 )
    {
      // Otherwise bit 146 (0x20 of byte 18) marks reversed order. Bit i of the copy takes input
      // bit 148-i, so bit 146 becomes bit 2.
      byte[] stack = new byte[20];

      for (i = 0; i < 149; i ++ )
      {
        if ( (inData[(148 - i)/8] & (1 << ( 7 - ((148 - i) % 8)))) != 0)
          stack[i / 8] |= (1<<( 7 - (i % 8)));
      }

      System.arraycopy(stack, 0, data, 0, 20);
    }
    else
      return -1;

    // Start with the first layout table
    cTable = CodeTables.patterns[0];

    for (i = 0; i < 149; i ++ )
    {
      j = 0;

      if ( (data[i/ 8] & (1 << ( 7 - (i % 8) ))) != 0) {
        j = 1;
      }

      switch (cTable[i])
      {
      case 1:
        bits[bitsLength / 8] |= (j << 7 - (bitsLength % 8));
        bitsLength ++;
        cwords[cLength / 8] |= (j << 7 - (cLength % 8));
        cLength ++;
        break;
      case 4:
        chksSent |= (j << cNibble);
        cNibble ++;
        break;
      case 5:
        cwords[cLength / 8] |= (j << 7 - (cLength % 8));
        cLength ++;
        break;
      case 6:
        // Selector bits fill cIndex from bit 7 down and also count as codeword bits. After the
        // third, its top three bits pick the table for the remaining positions; selector bits
        // 0,1,1 select table 3.
        cIndex |= (j << (7 - modeCount));

        if (++ modeCount == 3) {
          int table = (cIndex & 0xff) >>> 5;

          // Value 7 has no table: the codewords and sent checksum are cleared, this bit is not
          // stored, and later bits keep the current table.
          if (table >= 7)
          {
            for (int k = 0; k < 20; k ++)
              cwords[k] = 0;

            chksSent = 0;
            break;
          }
          cTable = CodeTables.patterns[table];
        }
        cwords[cLength / 8] |= (j << 7 - (cLength % 8));
        cLength ++;

        break;
      default:
        break;
      }
    }

    /*
     * Calculate checksum..
     */
    int count = (cLength + 7) / 8;

    chksCalc = 1023;
    for (i = 0; i < count; i ++ )
    {
      // Each codeword byte enters shifted left by 2. On each of eight steps the register shifts,
      // with 0x233 XORed in when bit 9 was set, and is then cut to 10 bits; 20 codeword bits give
      // 3 zero-padded bytes.
      short crc = (short)(chksCalc ^ cwords[i] << 2);

      for ( int k = 8; k > 0; k -- )
        if ( (crc & 0x200) != 0 )
          crc = (short)((crc << 1) ^ 0x233);
        else
          crc <<= 1;

      chksCalc = (short)(crc & 0x3ff);
    }

    if ( chksCalc != chksSent )
    {
      result.errorCode = 4; // checksum mismatch
      return -1;
    }

    for ( i = 0; i < 16; result.data[i ++] = 0 );
    // Mode byte followed by the data bits
    result.data[0] = cIndex;

    System.arraycopy(bits, 0, result.data, 1, 15);

    // Shift the message left by one bit and set the top bit
    for ( j = 15; j > 0; j -- ) {
      // From byte 15 down, each byte becomes the low 7 bits of the previous byte followed by its
      // own top bit. Byte 0 becomes 1000000 plus its old top bit, so those seven bits are put in
      // front and the last 7 fall off.
      result.data[j] >>= 7; result.data[j] &= 1;
      result.data[j] |= (result.data[j - 1] << 1);
    }

    result.data[0] >>= 7; result.data[0] &= 1;
    result.data[0] |= 128;

    result.errorCode = 0;
    result.length = 16;

    return 0;
  }
}
