package unnamed;

public final class ReedSolomon {
	//
	// Reed-Solomon error correction decoder over GF(2^8).
	// Two primitive polynomials are supported, selected by the constructor mode.
	//

	// Parameter presets, each holding three byte values.
	public final byte[][] presets = { { 8, 8, 3 }, { 10, 10, 5 }, { 12, 12, 8 }, { 14, 14, 12 }, { 16, 16, 18 }, { 18, 18, 22 }, { 20, 20, 30 }, { 22, 22, 36 }, { 24, 24, 44 } };

	private int errorSymbols = 0;
	private int[] genPoly = new int[256]; // Generator polynomial, 256 elements.
	private int[] gfPow = new int[511]; // Powers of the primitive element, indexed by log; repeated past 255.
	private int[] gfLog = new int[256]; // Logarithms of each field element; gfLog[0] is 255.

	public ReedSolomon(int mode) {
		// Any mode other than 2 uses the second primitive polynomial.
		if (mode == 2) {
			initTables(4);// x^8 + x^4 + x^3 + x^2 + 1
		}else {
			initTables(5);// x^8 + x^5 + x^3 + x^2 + 1
		}

		// Now we have the table of powers of a and the log of any number. Build
		// the generator polynomial.
		buildGenerator();
	}

	/**
	 * Log sums are at most 508, inside the 511-entry power table, so no modulo is needed.
	 */
	private int gfMultiply(int a, int b) {
		// Multiply a and b using the log and power tables.
		return (a == 0 || b == 0) ? 0 : gfPow[gfLog[a] + gfLog[b]];
	}

	/**
	 * logb may be at most 256 for the index to stay in the table.
	 */
	private int gfMultiplyByPower(int a, int logb) {
		// Just like gfMultiply(), but the second operand is given as its log value.
		return a == 0 ? 0 : gfPow[gfLog[a] + logb];
	}

	private final void initTables(int primitive) {
		// Initialize both power/log tables using either primitive.
		int feedback = 1, primPoly[] = { 1, 0, 1, 1, 0, 0, 0, 0, 1 };
		primPoly[primitive] = 1;

		// Fill the tables of powers and logs of W.
		gfPow[8] = 0;
		for (int i = 0; i < 8; i += 1) {
			gfPow[i] = feedback;// 1, 2, 4, ..., 2^7
			gfLog[gfPow[i]] = i;// 0, 1, 2, ..., 7
			if (primPoly[i] != 0) {
				// gfPow[8] gathers the low eight coefficients of the polynomial: 0x1D for mode 2,
				// 0x2D otherwise.
				gfPow[8] ^= feedback;
			}
			feedback <<= 1;
		}

		// Assert: feedback=2^8, gfPow[ 8]=elementsum(primPoly*W^0..7).
		gfLog[gfPow[8]] = 8;
		feedback >>= 1;//feedback=2^7
		for (int i = 9; i < 255; i += 1) {
			if (gfPow[i - 1] >= feedback) {// high bit set: shift and reduce
				// Shift binds tighter than XOR, so this clears the high bit, shifts left, then
				// folds in gfPow[8], the image of x^8.
				gfPow[i] = gfPow[8] ^ (gfPow[i - 1] ^ feedback) << 1;
			} else {
				gfPow[i] = gfPow[i - 1] << 1;
			}
			gfLog[gfPow[i]] = i;
		}

		// Fill in log-of-0, and all the missing 255 powers.
		gfLog[0] = 255;
		gfPow[255] = 0;
		for (int i = 0; i < 255; i += 1) {
			gfPow[255 + i] = gfPow[i];// repeat the same values of powers
		}
	}

	private final void buildGenerator() {
		genPoly[0] = 1;
		// errorSymbols is 0 when the constructor runs, so this multiplies all 255 factors (x -
		// alpha^(i+1)) into the 256 entries.
		for (int i = 0; i < 255 - errorSymbols; i++) {
			genPoly[i + 1] = 1;
			for (int j = i; j > 0; j--) {
				if (genPoly[j] != 0) {
					genPoly[j] = genPoly[j - 1] ^ gfPow[gfLog[genPoly[j]] + 1 + i];
				} else {
					genPoly[j] = genPoly[j - 1];
				}
			}
			genPoly[0] = gfPow[gfLog[genPoly[0]] + 1 + i];
		}
		// Convert generator to log representation to speed up other functions
		for (int i = 0; i <= 255 - errorSymbols; i++) {
			genPoly[i] = gfLog[genPoly[i]];
		}
	}

	/**
	 * Returns 0 on success and -1 when the errors cannot be corrected; message is never written
	 * before a -1. totalSymbols must not exceed message.length, and mode 2 allows at most 30 check
	 * symbols.
	 */
	final int decode(byte[] message, int totalSymbols, int dataSymbols, int mode) {
		// Work on unsigned copies of the symbols; the corrected data symbols are
		// written back to the message only when decoding succeeds.
		int[] y = new int[message.length];
		for (int i = 0; i < totalSymbols; i++) {
			y[i] = message[i] & 0xFF;
		}

		boolean errorsFound = false;
		if (mode == 2) {
			// Kept in the field, so decode calls on one shared instance see each other's value.
			errorSymbols = totalSymbols - dataSymbols;

			// Calculate syndromes.
			int[] s = new int[30];
			for (int i = 0, gfpow = 0; i < errorSymbols; i++, gfpow += 1) {
				int sum = 0;
				for (int j = 0; j < totalSymbols; j++) {
					// Horner evaluation at alpha^i, with the first symbol as the highest power.
					sum = y[j] ^ ((sum != 0) ? gfPow[gfLog[sum] + gfpow] : 0);
				}
				s[i] = sum;
				errorsFound = errorsFound || (sum != 0);
			}

			// If we have an uncorrupted message, we're done.
			if (!errorsFound) {
				return 0;
			}

			// Berlekamp-Massey: find the error locator polynomial l.
			int[] l = new int[30], b = new int[30];
			int b_deg = 1, max_deg = 0, bracket = -1, next;
			b[1] = l[0] = 1;
			for (int i = 0, discrepancy; i < errorSymbols; i += 1) {
				for (discrepancy = s[i], // Calculate discrepancy delta
				     next = 1; next <= max_deg; next += 1) {
					discrepancy ^= gfMultiply(l[next], s[i - next]);
				}

				if (discrepancy != 0) {
					int log_delta = gfLog[discrepancy];

					// Adjust the shift register.
					int[] t = new int[30];
					for (next = 0; next <= i; next += 1) {
						t[next] = l[next] ^ gfMultiplyByPower(b[next], log_delta);
					}

					int delta_bracket = i - bracket;
					if (delta_bracket > max_deg) {
						bracket = i - max_deg;
						max_deg = delta_bracket;
						// More errors than half the check symbols cannot be corrected.
						if (max_deg > errorSymbols / 2)
							return -1;

						for (next = 0; next <= b_deg; next++) {
							// Rescale l by 1/delta into b; adding 255 keeps the log index
							// non-negative.
							b[next] = (l[next] != 0) ? gfPow[gfLog[l[next]] - log_delta + 255] : 0;
						}
						b_deg = max_deg;
					}

					System.arraycopy(t, 0, l, 0, 30);
				}

				// Shift b up one place, multiplying it by x.
				for (next = Math.min(errorSymbols - 1, b_deg) - 1; next >= 0; --next)
					b[next + 1] = b[next];
				b[0] = 0;
				b_deg += 1;
			}

			// Error evaluator polynomial omega = s * l, truncated.
			int omega_len = errorSymbols / 2 + 2;
			int verylength = errorSymbols;
			int g_len = errorSymbols;
			int[] omega = new int[30];
			for (next = 0; next < omega_len; next += 1) {
				omega[next] = 0;
			}

			for (next = 0; next < verylength; next += 1) {
				if (l[next] != 0) {
					for (int l_log = gfLog[l[next]], stop_when = Math.min(g_len, omega_len - next), index = 0; index < stop_when; index += 1) {
						if (s[index] != 0) {
							omega[next + index] ^= gfPow[l_log + gfLog[s[index]]];
						}
					}
				}
			}

			int[] a = new int[30];
			System.arraycopy(l, 0, a, 0, 30);
			// The number of errors is the degree of the locator polynomial.
			bracket = max_deg;
			if (bracket <= 0)
				return -1;

			// Find the error locations; polychien[0] collects the last one from the sum of roots.
			int[] polychien = new int[30];
			// Coefficient one of the locator is the sum of all error locators, so XORing out each
			// root found leaves the last root here.
			polychien[0] = a[1];
			if (bracket == 1) { // Linear case.
				// A zero locator has log 255, so this rejects it too; a log at or past
				// totalSymbols points outside the message.
				if (gfLog[polychien[0]] >= totalSymbols) {
					return -1;
				}
			} else {
				// Chien search.
				int roots = bracket - 1;
				// Evaluate l at alpha^-LOGA; a zero marks locator alpha^LOGA. Only bracket - 1
				// roots are searched for.
				for (int LOGA = 0; LOGA < totalSymbols && roots > 0; LOGA += 1) {
					int tmp = 1;
					int LOGAnum = (255 - LOGA);
					for (int i = 1; i <= bracket; ++i)
						tmp ^= gfMultiplyByPower(a[i], (LOGAnum * i) % 255);

					if (tmp == 0) {
						int value = gfPow[LOGA];
						polychien[0] ^= value;
						polychien[roots--] = value;
					}
				}
				if (roots > 0 || gfLog[polychien[0]] >= totalSymbols)
					return -1;
			}

			// Recover the errors (Forney).
			for (int k = 0; k < bracket; k++) {
				int e_roots = polychien[k];
				int p1_log = 255 - gfLog[e_roots];
				// Evaluate omega at the inverse of the root.
				int p1_eval = omega[0];
				for (next = 1; next < bracket; next++)
					p1_eval ^= gfMultiplyByPower(omega[next], (p1_log * next) % 255);

				// Evaluate the formal derivative of the locator: a[1]+a[3].x^2+a[5].x^4+...
				int p2_log = p1_log;
				int p2_eval = a[1];
				// Even terms vanish from the derivative because 2 equals 0 in this field.
				for (next = 2; next < bracket; next += 2)
					p2_eval ^= gfMultiplyByPower(a[next + 1], (p2_log * next) % 255);

				// Locator alpha^k marks the k-th symbol from the end, e.g. totalSymbols 20 and k 3
				// give position 16.
				int errorpos = totalSymbols - 1 - gfLog[e_roots];
				// Forney: the magnitude is X times omega(1/X) over l'(1/X); adding 255 keeps the
				// log index non-negative.
				y[errorpos] ^= gfMultiply(e_roots, (p1_eval != 0) ? gfPow[gfLog[p1_eval] - gfLog[p2_eval] + 255] : 0);
			}
		} else {
			int parity = totalSymbols - dataSymbols;
			int[] si = new int[256];// received symbols in a full 255 symbol block
			int[] syndrom = new int[256];// 1 .. parity
			int[] lambda = new int[256];
			int[] shiftReg = new int[256];
			int[] localLambda = new int[256];
			int[] roots = new int[256];
			int[] loc = new int[256];
			int i, j;
			int np = 255 - parity;

			// Place the data symbols reversed at the start and the parity symbols reversed at the end.
			for (i = 0; i < dataSymbols; i++) {
				si[i] = (y[dataSymbols - 1 - i] < 0) ? (y[dataSymbols - 1 - i] + 256) : y[dataSymbols - 1 - i];
			}
			// Parity goes to the end of the 255-symbol block and the gap stays zero, e.g. 20 data
			// and 10 parity symbols give np 245.
			for (i = np; i < 255; i++) {
				si[i] = (y[totalSymbols - 1 - (i - np)] < 0) ? (y[totalSymbols - 1 - (i - np)] + 256) : y[totalSymbols - 1 - (i - np)];
			}

			for (i = 0, syndrom[0] = 0; i < parity; i++)
				syndrom[i + 1] = si[0];

			for (j = 1; j < 255; j++) {
				if (si[j] != 0) {
					int logrs = gfLog[si[j]];
					for (i = 1; i <= parity; i++) {
						syndrom[i] ^= gfPow[(logrs + i * j) % 255];
					}
				}
			}

			// convert syndrom[i] to logarithm
			for (errorsFound = false, i = 1; i <= parity; i++) {
				errorsFound = errorsFound || (syndrom[i] != 0);
				syndrom[i] = gfLog[syndrom[i]];
			}

			// If we have an uncorrupted message, we're done.
			if (!errorsFound) {
				for (i = 0; i < dataSymbols; i++) {
					message[i] = (byte) ((si[dataSymbols - 1 - i] > 127) ? (si[dataSymbols - 1 - i] - 256) : si[dataSymbols - 1 - i]);
				}
				return 0;
			}

			int dm;
			int dk;
			int shift;
			for (i = 0, lambda[0] = 1; i < (parity + 1); i++)
				shiftReg[i] = gfLog[lambda[i]];

			// Determine the minimum length LFSR that produces the syndromes.
			for (i = 1, shift = 0; i <= parity; i++) {
				// Determine the next discrepancy in the feedback.
				for (dk = 0, j = 0; j < i; j++) {
					if ((lambda[j] != 0) && (syndrom[i - j] != 0xFF))
						dk ^= gfPow[gfLog[lambda[j]] + syndrom[i - j]];
				}
				// In log form 0xFF stands for a zero value, since gfLog[0] is 255; every log array
				// below uses that marker.
				if ((dm = gfLog[dk]) == 0xFF) {// The discrepancy is zero.
					for (j = parity - 1; j >= 0; j--)
						shiftReg[j + 1] = shiftReg[j];
					shiftReg[0] = 0xFF;
				} else {
					localLambda[0] = lambda[0];
					for (j = 0; j < parity; j++) {
						if (shiftReg[j] != 0xFF) {
							localLambda[j + 1] = lambda[j + 1] ^ gfPow[dm + shiftReg[j]];
						} else {
							localLambda[j + 1] = lambda[j + 1];
						}
					}

					if (2 * shift <= i - 1) {
						shift = i - shift;
						for (j = 0; j <= parity; ++j)
							shiftReg[j] = (lambda[j] != 0x00) ? ((gfLog[lambda[j]] - dm + 255) % 255) : 0xff;
					} else {
						for (j = parity - 1; j >= 0; j--)
							shiftReg[j + 1] = shiftReg[j];
						shiftReg[0] = 0xFF;
					}
					for (j = 0; j < (parity + 1); j++)
						lambda[j] = localLambda[j];
				}
			}

			// Convert lambda to logarithms and find its degree.
			int degLambda = 0;
			for (i = 0; i < parity + 1; i++) {
				lambda[i] = gfLog[lambda[i]];
				if (lambda[i] != 0xFF) {
					degLambda = i;
				}
			}
			for (i = 0, shiftReg[0] = 0; i < parity; i++) {
				shiftReg[i + 1] = lambda[i + 1];
			}

			// Chien search: roots[] gets the root exponents, loc[] the error positions.
			int numError = 0;
			int root = 1, pos = 254;
			// Each pass adds j to the log of coefficient j, so shiftReg evaluates lambda at
			// alpha^root; pos tracks 255 - root, the matching symbol.
			while (root <= 255) {
				int q = 1;
				for (j = degLambda; j > 0; j--) {
					if (shiftReg[j] != 0xFF) {
						shiftReg[j] = (shiftReg[j] + j) % 255;
						q ^= gfPow[shiftReg[j]];
					}
				}
				if (q == 0) {
					roots[numError] = root;
					loc[numError] = pos;
					if (++numError == degLambda) {
						break;
					}
				}
				root++;
				pos = (pos + 255 - 1) % 255;
			}

			// Fewer roots than the degree means the locator does not split, so the errors cannot
			// be corrected.
			if (numError != degLambda) {
				return -1;
			} else {
				int tmp, num, den;
				int maxNonZero;

				// Compute the error evaluator polynomial into localLambda.
				for (j = 0, maxNonZero = 0; j < parity; j++) {
					for (i = (degLambda < j ? degLambda : j), tmp = 0; i >= 0; i--) {
						if ((syndrom[j + 1 - i] != 0xFF) && (lambda[i] != 0xFF)) {
							tmp = tmp ^ gfPow[syndrom[j + 1 - i] + lambda[i]];
						}
					}
					if (tmp != 0) {
						maxNonZero = j;
					}
					localLambda[j] = gfLog[tmp];
				}
				localLambda[parity] = 0xFF;

				for (i = numError - 1; i >= 0; i--) {
					// Compute numerator
					num = 0;
					for (j = maxNonZero; j >= 0; j--) {
						if (localLambda[j] != 0xFF)
							num = num ^ gfPow[(localLambda[j] + j * roots[i]) % 255];
					}
					// After initTables gfPow[255] equals gfPow[0], so num2 is 1 and adds nothing
					// to the log.
					int num2 = gfPow[255];

					den = 0;
					// Compute denominator
					for (j = Math.min(degLambda, parity - 1) & ~1; j >= 0; j -= 2) {
						if (lambda[j + 1] != 0xFF) {
							den = den ^ gfPow[(lambda[j + 1] + j * roots[i]) % 255];
						}
					}

					// Apply error to data
					if (den == 0) {
						return -1;
					}
					if (num != 0) {
						si[loc[i]] ^= gfPow[(gfLog[num] + gfLog[num2] + 255 - gfLog[den]) % 255];
					}
				}
			}

			if (numError < 0)
				return -1;

			if (numError > 0) {
				// Before returning the corrected message, we need to make sure
				// there weren't too many errors.
				if (numError > (parity / 2))
					return -1;
				// If shortened, check that unused symbols are zero
				for (i = dataSymbols; i < np; i++)
					if (si[i] != 0) {
						return -1;
					}
			}

			// Copy data
			for (i = 0; i < dataSymbols; i++) {
				y[i] = (byte) ((si[dataSymbols - 1 - i] > 127) ? (si[dataSymbols - 1 - i] - 256) : si[dataSymbols - 1 - i]);
			}
		}

		// Only data symbols are copied back, so corrections in parity positions are dropped.
		for (int i = 0; i < dataSymbols; i++) {
			message[i] = (byte)(y[i]);
		}


		return 0;
	}// Decode
}
