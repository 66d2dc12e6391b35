/*
 * Implements non-negative big-integer arithmetic on base-65536 digit arrays that are never changed
 * after construction. Values come in as text in a radix up to 36 or as big-endian bytes. Every
 * operation builds its result in a fresh array and passes it through the private constructor,
 * which trims zero top digits. Because of that trim, compareTo and bitLength can go by array
 * length. mod is binary long division built from shiftLeft, add, compareTo and the private
 * subtract. Results leave again as bytes or radix text.
 */
package unnamed;

/**
 * Arbitrary-precision non-negative integer for KeyCodec, since CLDC has no java.math. The
 * magnitude is kept as 16-bit digits, least significant first, with no leading zero digits.
 */
final class BigNum {

    /**
     * Index 0 is least significant and each digit lies in 0..65535. Because of the trim, the top
     * digit is nonzero, zero is the empty array, and equal values have equal lengths.
     */
    private final int[] digits;

    /**
     * Strips zero digits from the top. The array itself is kept when nothing is trimmed, so every
     * caller passes a newly built array it no longer writes to.
     */
    private BigNum(int[] digits) {
        int n = digits.length;
        while (n > 0 && digits[n - 1] == 0) {
            n--;
        }
        if (n == digits.length) {
            this.digits = digits;
        } else {
            this.digits = new int[n];
            System.arraycopy(digits, 0, this.digits, 0, n);
        }
    }

    BigNum(String value) {
        this(value, 10);
    }

    /**
     * Parses digits of the radix, either case; anything else throws NumberFormatException.
     */
    BigNum(String value, int radix) {
        this(parse(value, radix));
    }

    /**
     * Big-endian bytes as a two's complement value; a set top bit would make it negative, which
     * this class does not hold, so callers pad a leading zero byte.
     */
    BigNum(byte[] bytes) {
        this(fromBytes(bytes));
    }

    /**
     * Works from the most significant character: the whole accumulator is multiplied by the radix
     * and the new digit is added as the carry. value.length()/3 + 2 digits give at least 5.33 bits
     * per character, more than the 5.17 a radix-36 digit needs, so nothing is carried out of the
     * top. Leading zero characters only leave zero digits for the constructor to trim. Example
     * "1A" in radix 16: digit 0 becomes 1, then 1*16+10 = 26.
     */
    private static int[] parse(String value, int radix) {
        if (value.length() == 0) {
            throw new NumberFormatException(value);
        }
        int[] result = new int[value.length() / 3 + 2];
        for (int i = 0; i < value.length(); i++) {
            int d = Character.digit(value.charAt(i), radix);
            if (d < 0) {
                throw new NumberFormatException(value);
            }
            int carry = d;
            for (int j = 0; j < result.length; j++) {
                int v = result[j] * radix + carry;
                result[j] = v & 0xFFFF;
                carry = v >>> 16;
            }
        }
        return result;
    }

    /**
     * Byte i sits pos = length-1-i places from the end. It goes into digit pos/2, in the high half
     * when pos is odd. Example {0x01, 0x02, 0x03} gives digits {0x0203, 0x0001}.
     */
    private static int[] fromBytes(byte[] bytes) {
        int[] result = new int[(bytes.length + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int pos = bytes.length - 1 - i;
            result[pos / 2] |= (bytes[i] & 0xFF) << ((pos % 2) * 8);
        }
        return result;
    }

    /**
     * Full digits below the top count 16 bits each, plus the position of the top digit's highest
     * set bit. Example {0x1234, 0x0005} gives 16 + 3 = 19.
     */
    private int bitLength() {
        if (digits.length == 0) {
            return 0;
        }
        int top = digits[digits.length - 1];
        int bits = 0;
        while (top != 0) {
            bits++;
            top >>>= 1;
        }
        return (digits.length - 1) * 16 + bits;
    }

    /**
     * Bit n is bit n%16 of digit n/16. Bits above the top digit read as 0.
     */
    private boolean testBit(int n) {
        int d = n >> 4;
        return d < digits.length && ((digits[d] >> (n & 15)) & 1) != 0;
    }

    /**
     * One extra digit holds the final carry. Each column sum is at most 2*65535+1, so the carry is
     * 0 or 1.
     */
    BigNum add(BigNum other) {
        int n = Math.max(digits.length, other.digits.length) + 1;
        int[] result = new int[n];
        int carry = 0;
        for (int i = 0; i < n; i++) {
            int v = carry + (i < digits.length ? digits[i] : 0)
                    + (i < other.digits.length ? other.digits[i] : 0);
            result[i] = v & 0xFFFF;
            carry = v >>> 16;
        }
        return new BigNum(result);
    }

    /**
     * Needs this >= other, which mod checks with compareTo first. A negative column is taken mod
     * 65536 by the mask and borrows 1 from the next digit: 0x0000 - 1 gives 0xFFFF, borrow 1.
     */
    private BigNum subtract(BigNum other) {
        int[] result = new int[digits.length];
        int borrow = 0;
        for (int i = 0; i < digits.length; i++) {
            int v = digits[i] - borrow - (i < other.digits.length ? other.digits[i] : 0);
            borrow = v < 0 ? 1 : 0;
            result[i] = v & 0xFFFF;
        }
        return new BigNum(result);
    }

    /**
     * Schoolbook product. The long cast keeps 65535*65535 plus a partial digit and a carry from
     * overflowing. When row i ends, result[i + other.digits.length] has not been written yet, so
     * += stores that row's last carry, which is below 65536.
     */
    private BigNum multiply(BigNum other) {
        int[] result = new int[digits.length + other.digits.length];
        for (int i = 0; i < digits.length; i++) {
            long carry = 0;
            for (int j = 0; j < other.digits.length; j++) {
                long v = (long) digits[i] * other.digits[j] + result[i + j] + carry;
                result[i + j] = (int) (v & 0xFFFF);
                carry = v >>> 16;
            }
            result[i + other.digits.length] += (int) carry;
        }
        return new BigNum(result);
    }

    /**
     * Whole digits move up by n/16. The n%16 shift can spill each digit into the next slot, and
     * the extra slot holds the top spill. Example 0x8000 shifted by 1 gives v = 0x10000, so the
     * digits become {0, 1}.
     */
    BigNum shiftLeft(int n) {
        int[] result = new int[digits.length + n / 16 + 1];
        for (int i = 0; i < digits.length; i++) {
            long v = (long) digits[i] << (n % 16);
            result[i + n / 16] |= (int) (v & 0xFFFF);
            result[i + n / 16 + 1] |= (int) (v >>> 16);
        }
        return new BigNum(result);
    }

    /**
     * Drops n/16 whole digits, then fills each digit's top bits from the next digit up. When n%16
     * is 0, the 16-bit shift masks that neighbour to 0.
     */
    BigNum shiftRight(int n) {
        int skip = n / 16;
        if (skip >= digits.length) {
            return new BigNum(new int[0]);
        }
        int[] result = new int[digits.length - skip];
        for (int i = 0; i < result.length; i++) {
            int v = digits[i + skip] >>> (n % 16);
            if (i + skip + 1 < digits.length) {
                v |= (digits[i + skip + 1] << (16 - n % 16)) & 0xFFFF;
            }
            result[i] = v;
        }
        return new BigNum(result);
    }

    /**
     * Remainder of division by a positive modulus, by binary long division.
     */
    BigNum mod(BigNum m) {
        // Brings in the bits of this from the top, one at a time. If rest < m before a step, then
        // 2*rest+1 < 2m, so one subtraction restores rest < m. Example 13 mod 5, bits 1101: rest
        // goes 1, 3, 6 to 1, then 3.
        BigNum rest = new BigNum(new int[0]);
        for (int i = bitLength() - 1; i >= 0; i--) {
            rest = rest.shiftLeft(1);
            if (testBit(i)) {
                rest = rest.add(new BigNum("1", 16));
            }
            if (rest.compareTo(m) >= 0) {
                rest = rest.subtract(m);
            }
        }
        return rest;
    }

    /**
     * Multiplies one by this exponent times, so an exponent of 0 or below gives one, and the work
     * grows linearly with the exponent.
     */
    BigNum pow(int exponent) {
        BigNum result = new BigNum("1", 16);
        for (int i = 0; i < exponent; i++) {
            result = result.multiply(this);
        }
        return result;
    }

    /**
     * Relies on the trimmed form: a longer array is the larger value, and equal lengths compare
     * from the top digit down.
     */
    int compareTo(BigNum other) {
        if (digits.length != other.digits.length) {
            return digits.length < other.digits.length ? -1 : 1;
        }
        for (int i = digits.length - 1; i >= 0; i--) {
            if (digits[i] != other.digits[i]) {
                return digits[i] < other.digits[i] ? -1 : 1;
            }
        }
        return 0;
    }

    int signum() {
        return digits.length == 0 ? 0 : 1;
    }

    /**
     * Big-endian two's complement bytes with the fewest bytes that keep the value positive, so a
     * set top bit gets a leading zero byte.
     */
    byte[] toByteArray() {
        // One byte more than bitLength/8 keeps the top bit clear. Examples: 0x80 (8 bits) gives
        // {0x00, 0x80}, 0x7F gives {0x7F}, and zero gives {0x00}. The byte cast keeps the low 8
        // bits of the selected digit half.
        int n = bitLength() / 8 + 1;
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            int pos = n - 1 - i;
            int d = pos / 2;
            result[i] = (byte) (d < digits.length ? digits[d] >> ((pos % 2) * 8) : 0);
        }
        return result;
    }

    /**
     * Lowercase digits of the radix, "0" for zero.
     */
    String toString(int radix) {
        // Short division of a copy by the radix, from the top digit down. Because remainder <
        // radix, (remainder << 16) | digit stays below radix*65536. Each pass yields the next
        // lowest output digit, so the buffer is reversed at the end. Example 26 in radix 16 yields
        // 'a' then '1', giving "1a".
        if (digits.length == 0) {
            return "0";
        }
        StringBuffer sb = new StringBuffer();
        int[] rest = new int[digits.length];
        System.arraycopy(digits, 0, rest, 0, digits.length);
        boolean zero = false;
        while (!zero) {
            int remainder = 0;
            zero = true;
            for (int i = rest.length - 1; i >= 0; i--) {
                int v = (remainder << 16) | rest[i];
                rest[i] = v / radix;
                remainder = v % radix;
                if (rest[i] != 0) {
                    zero = false;
                }
            }
            sb.append("0123456789abcdefghijklmnopqrstuvwxyz".charAt(remainder));
        }
        return sb.reverse().toString();
    }
}
