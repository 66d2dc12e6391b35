/*
 * Converts between 16-byte key codes and text in two layouts. parseKey reads a string into 16
 * bytes by options.mode: 32 hex digits, a compact base-36 form with zero-run markers, or a
 * four-character base-36 prefix plus a decimal number. decodeKey builds that string and mode from
 * a prefix and key. In reverse, readHeader picks the layout from the last 16 bytes, formatKey
 * renders the text, and splitKey cuts it in two. Both directions index the same shifts table, so a
 * ref digit selects the same shift either way.
 */
package unnamed;

/**
 * Converts between key strings and 16-byte key codes.
 */
public final class KeyCodec {

  /**
   * Bit shifts for the number in the prefix layout, indexed by the ref digit; ref 2 places the
   * number 43 bits up.
   */
  private static final int[] shifts = { 0, 23, 43, 41, 19, 85, 35 };
  

  private static final char hexDigit(int i)
  {
    return 0 <= i && i <= 9
      ? (char)('0' + i)
      : (char)('a' + (i - 10));
  }


  /**
   * Returns 16 bytes, or null on any error; the err codes only steer the switch and are never
   * returned.
   */
  private static final byte[] parseKey(String src, ScanOptions options)
  {
    BigNum bc = null;
    int err = 0;

    switch (options.mode)
    {
      default:
      err = -5;
      break;

      case 0:
      {
        if (src.length() != 32 ) {
          err = -40;
          break;
        }

        bc = new BigNum(src, 16);
        break;
      }
      case 1:
      {
        // Compact form is at most 25 characters
        if (src.length() > 25 ) {
          err = -40;
          break;
        }

        // Build a buffer with the expanded hexadecimal key
        StringBuffer buf = new StringBuffer();

        char c;
        int ki = 0, segmentStart = 0, k;

        // Scanning for symbols
        while ((ki < src.length()) && (err == 0))
        {
          c = src.charAt(ki);

          // A dot followed by one more character flushes the segment since segmentStart as hex and
          // inserts a zero run. "8.61" expands to "8", six zeros, "1", i.e. "80000001" before
          // padding. A dot as the last character fails the letter/digit test.
          if (c == '.' && ki + 1 < src.length())
          {
            // Insert the segment
            buf.append(new BigNum(src.substring(segmentStart, ki), 36).toString(16));

            int zeros;

            try {
              // Only one character follows the dot, so a run holds at most 35 zeros ('z'). That
              // character is scanned again next pass as an ordinary letter or digit.
              zeros = Integer.parseInt(src.substring(ki + 1, ki + 2), 36);
            }
            catch (NumberFormatException ne) {
              err = -6;
              break;
            }

            // The base-36 digit after a dot gives a run of zeros
            k = 0;
            while (k < zeros) {
              buf.append('0');
              k++;
            }

            // Next segment starts past the digit
            segmentStart = ki + 2;
          }
          // Only ASCII letters and digits
          else if ((c < '0' || c > '9')
            && (c < 'a' || c > 'z')
            && (c < 'A' || c > 'Z') )
          {
            err = -6;
            break;
          }
          ki++;
        }

        if (err != 0)
          break;

        // Append the trailing characters (if any)
        if (segmentStart != src.length())
          buf.append(new BigNum(src.substring(segmentStart), 36).toString(16));

        // The resulting bitstring 32 hexadecimal digits
        if (buf.length() > 32 ) {
          err = -5;
          break;
        }
        // 0-pad up to 32 digits
        while (buf.length() < 32) {
          // Right padding restores the trailing zeros that formatKey leaves out.
          buf.append( '0' );
        }

        // Expanded key must start with 80 or 81
        if (buf.charAt(0) != '8'
          || (buf.charAt(1) != '0'
          && buf.charAt(1) != '1'))
        {
          err = -40;
          break;
        }

        // Parse the expanded version
        bc = new BigNum(buf.toString(), 16);
        break;
      }
      case 2:
      {
        // Text is a four-character base-36 prefix, decimal digits and a final ref digit, plus a
        // trailing 9 when index is 1. The length check runs before that 9 is dropped.
        if (src.length() < 5) {
          err = -40;
          break;
        }

        // Drop the trailing '9' marker
        if (options.index == 1)
          src = src.substring(0, src.length() - 1);

        int ref;

        try {
          ref = Integer.parseInt(src.substring(src.length() - 1));
        }
        catch (NumberFormatException ne) {
          err = -5;
          break;
        }

        if (ref >= shifts.length) {
          err = -5;
          break;
        }

        // The 128-bit value is built from fields: bit 127, ref at bit 118, E or F at bits 112 to
        // 109, the prefix at bit 88, and the number shifted by shifts[ref]. readHeader detects
        // this layout by bits 112 to 110 and reads index from bit 109.
        BigNum head = new BigNum("80000000000000000000000000000000", 16)
            .add(new BigNum(src.substring(src.length() - 1), 16).shiftLeft(118));

        if (options.index == 1)
          head = head.add(new BigNum("E", 16).shiftLeft(109));
        else
          head = head.add(new BigNum("F", 16).shiftLeft(109));

        // Four alphanumeric prefix characters
        for (int ki = 0; ki < 4; ki++)
        {
          char c = src.charAt(ki);

          if ((c < '0' || c > '9')
            && (c < 'a' || c > 'z')
            && (c < 'A' || c > 'Z') )
          {
            err = -6;
            break;
          }
        }

        if (err != 0)
          break;

        head = head.add(new BigNum(src.substring(0, 4), 36).shiftLeft(88));

        // Followed by decimal digits
        for (int ki = 4; ki < src.length(); ki++)
        {
          if (src.charAt(ki) < '0' || src.charAt(ki) > '9') {
            err = -6;
            break;
          }
        }

        if (err != 0)
          break;

        BigNum number;
        if (src.length() > 5)
          number = new BigNum(src.substring(4, src.length() - 1));
        else
          number = new BigNum("0", 10);

        // The number must stay below 2^(88 - shifts[ref]): 2^88 for ref 0, 2^45 for ref 2.
        if (number.compareTo(new BigNum("1", 16).shiftLeft(88 - shifts[ref])) != -1) {
          err = -40;
          break;
        }

        bc = head.add(number.shiftLeft(shifts[ref]));
        break;
      }
    }

    if (err != 0)
      return null;

    // Longer byte arrays keep their last 16 bytes; shorter ones give null.
    byte[] res = bc.toByteArray();
    // Chop excess size (if it is the case..)
    if (res.length > 16) {
      byte[] low16 = new byte[16];

      System.arraycopy(res, res.length - 16, low16, 0, 16);
      res = low16;
    }
    else if (res.length < 16) {
      return null;
    }


    return res;
  }


  public static final byte[] decodeKey(String pnr, String key)
  {
    ScanOptions options = new ScanOptions();

    if (null == pnr)
      return null;

    String plzkeys = new String(pnr);

    if ( pnr.length() == 4 )
    {
      // A four-character pnr selects the prefix layout. An empty or missing key appends "0", so
      // "ABCD" parses as number 0 with ref 0.
      options.mode = 2;

      // A trailing '9' selects index 1
      if ( null != key && key.length() != 0 )
      {
        // A key of just "9" becomes "09" so a ref digit 0 stays before the marker: "ABCD" with "9"
        // parses "ABCD09".
        if ( key.endsWith("9")) {
          options.index = 1;

          if ( key.length() == 1 )
            plzkeys = new StringBuffer().append(plzkeys).append("09").toString();
          else
            plzkeys = new StringBuffer().append(plzkeys).append(key).toString();
        }
        else
          plzkeys = new StringBuffer().append(plzkeys).append(key).toString();
      }
      else
        plzkeys = new StringBuffer().append(plzkeys).append("0").toString();
    }
    else if ( key != null ) {
      plzkeys = new StringBuffer().append(plzkeys).append(key).toString();
    }

    return parseKey(plzkeys, options);
  }


  /**
   * Reports mode 2 only when bits 112 to 110 are set and the prefix field (bits 108 to 88) is at
   * most 1679615; otherwise options keep their initial mode.
   */
  public static final ScanOptions readHeader(byte[] avail)
  {
    int b1, b2, b3, b4;
    int i;

    if ( avail == null || avail.length < 16 )
      return null;

    ScanOptions options = new ScanOptions();

    i = 0;
    // Check key code size
    if ( (avail.length) > 16 ) {
      i = avail.length - 16;
    }

    b2 = avail[i + 1];
    b3 = avail[i + 2];
    b1 = b2 & 0x01;

    if ( b1 == 1 ) {
      if ( (b3 & 0xc0) == 0xc0 )
      {
        b4 = avail[i + 3];
        // Java sign-extends bytes, so each one is masked to its slot before being combined.
        b1 = ((b3 & 0x1f) << 16) & 16711680;
        b1 |= (b4 << 8) & 65280;
        b1 |= (avail[i + 4] & 0xff);

        // Largest four-digit base-36 value
        if ( b1 <= 1679615) {
          options.mode = 2;

          if ( (b3 & 0x20) == 0 ) {
            options.index = 1;
          }
        }
      }
    }

    return options;
  }

  private static final ScanOptions formatKey( byte[] codeSrc, StringBuffer target )
  {
    BigNum bc;
    ScanOptions options;

    if ((options = readHeader(codeSrc)) == null)
      return null;

    //unsigned
    switch (options.mode)
    {
    case 2: {
        // Four base-36 digits first
        byte[] unsigned = new byte[codeSrc.length + 1];
        System.arraycopy(codeSrc, 0, unsigned, 1, codeSrc.length);
        BigNum value = new BigNum( unsigned );

        // Bits 88 to 108 hold the prefix, written base 36 and left-padded to four characters.
        bc = value.shiftRight(88);
        bc = bc.mod( new BigNum("2", 10 ).pow( 21 ));

        target.append( bc.toString(36) );

        while ( target.length() < 4 )
          target.insert(0, "0");

        // Create hex-string to BigInt
        bc = (new BigNum(unsigned));
        // 3-bit shift selector
        int ref = ((unsigned[1] & 0x01) << 2)
                  | ((unsigned[2] & 0xc0) >> 6);

        // Extract the numeric part
        bc = bc.mod(new BigNum("2", 10 ).pow(88));
        bc = new BigNum(bc.shiftRight(shifts[ref]).toByteArray());

        // Insert discovered values
        if ( bc.signum() == 0) {
          if ( ref != 0) {
            target.append( ref );
          }
        }
        else {
          target.append( bc.toString(10) );
          target.append( ref );
        }

        if ( options.index == 1 ) {
          target.append( 9 );
        }
        break;
      }
      case 1:
      {
        // Render "human readable" code
        byte [] data = codeSrc;
        StringBuffer hexed = new StringBuffer();
        int i = 0;

        while( i < data.length )
        {
          hexed.append(hexDigit((data[i] >>> 4) & 15));
          hexed.append(hexDigit(data[i] & 15));
          i++;
        }

        String bitCode = hexed.toString();
        String ins = "";
        i = 0; int mre = 0;

        // Runs of more than two zeros become ".<count>"
        while (i < bitCode.length())
        {
          if ( bitCode.charAt(i) == '0') {
            mre++;

            if (ins.length() > 0 && (mre > 2)) {
              target.append( new BigNum(ins, 16).toString(36) );
              ins = "";
            }
          }
          else {
            // One or two zeros stay inside the segment, since case 2 falls through to add both. A
            // longer run ends the segment at its third zero and is written as "." plus its length
            // in base 36 at the next nonzero digit. Trailing zeros are dropped, so "80000001" then
            // zeros renders "8.61".
            switch ( mre ) {
            default :
              target.append(new StringBuffer().append(".").append( new BigNum(new StringBuffer().append("").append(mre).toString()).toString(36)).toString());
              break;
            case 2:
              ins = new StringBuffer().append(ins).append( "0" ).toString();  // no break
            case 1:
              ins = new StringBuffer().append(ins).append("0").toString();
            case 0:
              break;
            }

            mre = 0;
            ins = new StringBuffer().append(ins).append(bitCode.charAt(i)).toString();
          }

          i++;
        }

        // Append remains
        if ( ins.length() > 0 ) {
          target.append( new BigNum(ins, 16).toString(36) );
        }

        break;
      }
      default:
        return null;
    }

    return options;
  }


  public static final int splitKey(byte codeSrc[], StringBuffer serials, StringBuffer verify)
  {
    StringBuffer pnr = new StringBuffer();
    int c = 4;
    ScanOptions options;

    if ( (options = formatKey(codeSrc, pnr)) == null)
      return -1;


    switch (options.mode)
    {
    default :
      return -1;

    case 2: {
      break;
    }
    case 1:
    {
      // Starts at the middle and moves left while the cut is at 4 or beside a '.'; for "8.61" it
      // reaches 0 and all text goes to verify.
      c = pnr.length() / 2;

      // Avoid splitting next to a '.' marker
      while ( c == 4 || (c > 0 && (pnr.length() > c ) && ((pnr.charAt(c-1) == '.') || (pnr.charAt(c) == '.') )))
        c--;

      break;
    }
    }

    serials.append(pnr.toString().substring(0, c));
    verify.append( pnr.toString().substring(c));


    return options.mode;
  }
}
