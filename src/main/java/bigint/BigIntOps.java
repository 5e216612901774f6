/*
 * Unsigned arbitrary-precision arithmetic on BigInt values held as little-endian arrays of 32-bit
 * words (words[0] is the lowest), with size counting the words in use and capacity the words
 * allocated. Public entry points convert big-endian byte arrays to and from that form, report a
 * value's length in bytes, and compute modular powers. modPow drives the rest: for an even modulus
 * it runs a sliding window over plain products reduced by divide, and for an odd modulus it builds
 * a ModContext and works through montMultiply and montReduce. Temporaries come from BigIntPool
 * objects whose items are handed out by index, so borrow and release must pair in stack order.
 * Most routines return 0 on success or a negative status, and grow their destination through
 * ensureCapacity before writing.
 */
package bigint;

public final class BigIntOps {

    /* ---- Internal Helpers ---- */

    private static void clearRange(int[] a, int off, int len) {
        // The guard matters because a do-while body runs before its test: with len of 0 or less
        // nothing is written, otherwise exactly len words from off upward are zeroed.
        int i = 0;
        if (len > 0) {
            do { a[off + i++] = 0; } while (--len != 0);
        }
    }

    /* Number of significant bytes of a single word */
    private static int significantBytes(int w) {
        // Counts down from 4 once per leading zero byte, shifting the word left until its top byte
        // is non-zero; for 0x00001234 it shifts twice and returns 2. Zero takes the else branch
        // and returns 0, since the loop would never end on it.
        int n = 4;
        if (w != 0) {
            while (((w & 0xFF000000) == 0)) {
                w <<= 8;
                n--;
            }
        } else {
            n = 0;
        }
        return n;
    }

    /* Bit length of a single word */
    private static final int[] toBits = {
        0, 1, 2, 2, 3, 3, 3, 3,
        4, 4, 4, 4, 4, 4, 4, 4
    };

    /**
     * Returns the number of significant bits: len counts the 4-bit groups left after leading zero
     * nibbles are stripped, and toBits gives the bits used by the top nibble. For 0x00000300 the
     * loop shifts five times, leaving len 2 and top nibble 3, so the result is 2 + 2*4 = 10, and
     * 0x300 is 768, a 10-bit value. Zero returns 0.
     */
    private static int bitLength(int w) {
        int len = 7;
        if (w != 0) {
            while ((w & 0xf0000000) == 0) {
                w <<= 4;
                len--;
            }
        } else {
            len = 0;
        }

        // The & 0xf is needed because >> sign-extends, so a word with its top bit set would
        // otherwise give a negative index.
        w = toBits[(w >> 28) & 0xf] + (len << 2);
        return w;
    }

    /* ---- Memory Management ---- */

    public static BigInt allocate(int capacity) {
        // Always returns a new object; a zeroed buffer of exactly capacity words is attached only
        // when capacity is positive, otherwise words and capacity keep whatever the BigInt
        // constructor sets.
        BigInt x = new BigInt();
        int[] buffer;

        if (capacity > 0) {
            buffer = new int[capacity];
            x.capacity = capacity;
            x.words = buffer;
        }

        return x;
    }

    /**
     * Swaps in a new zeroed buffer of exactly capacity words and copies the smaller of the old and
     * new lengths, so it can shrink as well as grow: growing from 4 to 10 words copies 4, and
     * shrinking from 10 to 4 copies 4. When a buffer already existed, size is left as it was. The
     * return value is always 0.
     */
    private static int ensureCapacity(BigInt x, int capacity) {
        int oldcap;

        int[] oldbuf;
        int[] buffer;

        if ((oldcap = x.capacity) > 0) {
            if (capacity > 0) {
                buffer = new int[capacity];
                oldbuf = x.words;

                x.words = buffer;
                x.capacity = capacity;
                // Clamping the copy length to the old capacity keeps arraycopy from reading past
                // the old buffer when growing.
                if (capacity >= oldcap) {
                    capacity = oldcap;
                }
                System.arraycopy(oldbuf, 0, buffer, 0, capacity);
            } else {
                // A non-positive request on a number that has a buffer drops the buffer and makes
                // the value empty.
                x.words = null;
                x.capacity = 0;
                x.size = 0;
            }
        } else if (capacity > 0) {
            // Without an earlier buffer there is nothing to copy, so the value restarts empty.
            buffer = new int[capacity];

            x.words = buffer;
            x.capacity = capacity;
            x.size = 0;
        }

        return 0;
    }

    /**
     * Returns a pool of poolsize BigInts, each with capacity words already allocated, or null when
     * poolsize is 0 or less or capacity is negative. inUse is not touched here, so the pool starts
     * with whatever value BigIntPool gives it.
     */
    private static BigIntPool createPool(int poolsize, int capacity) {
        int n = 0;
        BigIntPool p = null;

        if (poolsize > 0 && capacity >= 0) {
            p = new BigIntPool();
            BigInt[] pool = new BigInt[poolsize];
            p.capacity = poolsize;
            p.items = pool;

            // Fill pool:
            do {
                pool[n] = allocate(capacity);
                if (pool[n] == null) {
                    break;
                }
                n++;
            } while (n < poolsize);

            // Only a completely filled pool is returned; a partial one is dropped.
            if (n != poolsize) {
                p = null;   // Discard incomplete pool
            }
        }

        return p;
    }

    /**
     * Hands out the item at index inUse through result[0] and advances inUse, so items go out
     * strictly in index order and the latest borrowed must be released first. Status is -600 for a
     * null pool or result array, -610 for a negative size, and -611 once every item is out.
     */
    private static int borrow(BigIntPool p, int size, BigInt[] result) {
        BigInt x;

        int status = 0, n;

        if (p == null || result == null) {
            status = -600;
        } else if (size < 0) {
            status = -610;
        } else if ((n = p.inUse) >= p.capacity) {
            status = -611;
        } else {
            x = p.items[n];
            // A too-small item gets a fresh buffer of exactly size words; losing its old contents
            // does not matter because size is reset to 0 below.
            if (x.capacity < size) {
                x.words = new int[size];
                x.capacity = size;
            }

            x.size = 0;
            p.inUse++;
            result[0] = x;
        }

        return status;
    }

    /**
     * Only moves inUse back by count, clamped at 0; released items keep their words and go to the
     * next borrow, which resets their size.
     */
    private static void release(BigIntPool p, int count) {
        if (p != null) {
            p.inUse -= count;
            if (p.inUse < 0) {
                p.inUse = 0;
            }
        }
    }

    /* ---- Algorithms ---- */

    /*
     * Divides the unsigned 64-bit value hi:lo by the unsigned word y.
     * The 33-bit quotient goes to quotHigh[0] (top bit) and quotLow[0];
     * the remainder is returned.
     */
    private static int divideWord(int hi, int lo, int y, int[] quotHigh, int[] quotLow) {
        // hi:lo is shifted right by one bit and the sign bit is cleared, so the dividend becomes a
        // non-negative 63-bit long that Java's signed division handles. half_y is y/2 rounded
        // down. For even y, (n/2)/(y/2) is the exact quotient; doubling the remainder and adding
        // back lo's dropped low bit gives n mod y. For example, lo 10 and y 4 give half_n 5,
        // half_y 2, quot 2 and rem (5-4)*2+0 = 2. Every call in this class passes a y with its top
        // bit set, so half_y is at least 2^30.
        long half_n = (((long) hi << 32) | (lo & 0xffffffffL)) >> 1 & Long.MAX_VALUE;
        long divisor = y & 0xffffffffL;
        long half_y = (divisor >> 1) & Integer.MAX_VALUE;

        long quot = (half_n / half_y);
        long rem = ((half_n - quot * half_y) << 1) + (lo & 1L);

        // Odd divisor: correct the result obtained with the halved divisor
        if ((y & 1) != 0) {
            // For odd y, rem so far equals n - quot*(y-1). Subtracting quot gives n - quot*y, and
            // each pass of the loop trades one from the quotient for y in the remainder until the
            // remainder is non-negative. With lo 7 and y 3: half_n 3, half_y 1, quot 3, rem 1; rem
            // then becomes -2, and one correction gives quot 2, rem 1.
            rem -= quot;
            while (rem < 0L) {
                --quot;
                rem += divisor;
            }
        }

        // The quotient can reach 33 bits when hi is not below y; its bit 32 goes to quotHigh and
        // its low word to quotLow.
        quotHigh[0] = (int) ((quot >> 32) & 1L);
        quotLow[0] = (int) quot;

        return (int) rem;
    }

    /**
     * Schoolbook product z = x*y: the longer operand pX runs along each row, and each word of the
     * shorter pY starts a new row one word higher. z must be a different object from x and y,
     * because later rows read pX and pY while pZ is being overwritten. The result has n+m words,
     * or one fewer when the top word comes out zero. The return value is always 0.
     */
    private static int multiply(BigInt z, BigInt x, BigInt y) {
        int n = x.size;
        int m = y.size;
        int i, j, k;

        int[] pX, pY, pZ;
        int olen, glen;

        long multiplier, product;

        // Both operands need at least one word; an empty operand leaves z empty.
        if ((n > 0 && m > 0) || (n != 0 && m != 0 && (n != 1 || x.words[0] != 0) && (m != 1 || y.words[0] != 0))) {
            i = n + m;
            if (n >= m) {
                pX = x.words;
                pY = y.words;
                olen = n;
                glen = m;
            } else {
                pX = y.words;
                pY = x.words;
                olen = m;
                glen = n;
            }

            if (z.capacity < i) {
                ensureCapacity(z, i);
            }

            pZ = z.words;

            multiplier = (pY[0] & 0xffffffffL);
            product = 0;
            j = 0;
            k = olen;

            /* First pass */
            do {
                product = product + (pX[j] & 0xffffffffL) * multiplier;
                pZ[j++] = (int) product;
                // A 32x32-bit product plus a carry can exceed Long.MAX_VALUE, but its bit pattern
                // is still the correct unsigned 64-bit value, so the high word is taken with >>
                // and the mask removes the sign extension.
                product = ((product >> 32) & 0xffffffffL);
            } while (--k != 0);
            // The row's final carry fills word olen, so pZ[0..olen] is fully written before any
            // later row adds into it.
            pZ[j] = (int) product;

            /* Intermediate pass(es) */
            for (int row = 0; ++row < glen;) {
                multiplier = (pY[row] & 0xffffffffL);
                product = 0;
                k = 0;
                j = row;

                do {
                    // Each step adds a product, the old word and the carry; the total is at most
                    // 2^64 - 1, so it still fits in 64 bits read as unsigned.
                    product = product + (pX[k] & 0xffffffffL) * multiplier + (pZ[j] & 0xffffffffL);
                    pZ[j++] = (int) product;
                    product = ((product >> 32) & 0xffffffffL);
                } while (++k < olen);
                // Word row+olen has not been written by any earlier row, so the carry is stored
                // into it directly instead of being added.
                pZ[j] = (int) product;
            }

            // product still holds the last row's final carry, which is the top word z[n+m-1]; a
            // zero top word is dropped from the size.
            if ((product & 0xffffffffL) == 0) {
                i--;
            }
            z.size = i;
        } else {
            z.size = 0;
        }

        return 0;
    }

    /**
     * Squares x into z in three phases. The cross products x[i]*x[j] for i < j are summed, the sum
     * is doubled with a one-bit shift, and the squares x[i]^2 are added at the even positions. z
     * must be a different object from x because pZ is written while pX is still read. The return
     * value is always 0.
     */
    private static int square(BigInt z, BigInt x) {
        int n = x.size;
        final int[] pX = x.words;

        int m, rlen = (n << 1);
        int i, k, count;

        long s, multiplicand, multiplier, product, carry;

        if (z.capacity < rlen) {
            ensureCapacity(z, rlen);
        }

        // The size is set before the empty check, so an empty x yields rlen 0, an empty z.
        z.size = rlen;
        if (n == 0) {
            return 0;
        }

        final int[] pZ = z.words;
        // pZ[0] is written by neither the cross-product phase nor the doubling, which starts at
        // word 1, yet the squares phase adds into it; for a one-word x the same holds for pZ[1].
        pZ[0] = 0;
        pZ[rlen - 1] = 0;

        if ((m = n - 1) != 0) {
            long high = 0;
            carry = 0;
            multiplier = (pX[0] & 0xffffffffL);
            count = m;
            i = 1;

            /* First pass: cross products with the lowest word */
            do {
                // First row: x[0] times each higher word lands at position i. high keeps the upper
                // half of the previous product, and carry keeps the bit that overflowed the
                // previous low-word sum.
                product = (pX[i] & 0xffffffffL) * multiplier;
                s = (product & 0xffffffffL) + high + carry;
                carry = s >> 32;
                pZ[i++] = (int) s;
                high = ((product >> 32) & 0xffffffffL);
            } while (--count != 0);

            // The row's last high half plus carry fills word n, and anything above 32 bits goes
            // into word n+1.
            s = high + carry;
            pZ[i++] = (int) s;
            pZ[i] = (int) (s >> 32);

            if (--m != 0) {
                // Row j multiplies x[j] by the words above it. The first of those products has
                // weight j+(j+1), so the row starts at word 2j+1; that is why k begins at 3 and
                // grows by 2 per row, while m, the number of words above x[j], drops by one.
                k = 3;
                int j = 1;
                /* Intermediate pass(es) */
                do {
                    multiplier = (pX[j++] & 0xffffffffL);
                    int src = j;
                    int dst = k;
                    k += 2;
                    count = m;
                    long c = 0;
                    long acc = 0;

                    do {
                        product = (pX[src++] & 0xffffffffL) * multiplier;
                        // acc holds the part of the running carry that fits in a word and c the
                        // bit above it, so no partial sum needs more than 64 bits.
                        s = acc + ((product & 0xffffffffL) + (pZ[dst] & 0xffffffffL) + c);
                        long sum = ((product >> 32) & 0xffffffffL) + ((s >> 32) & 0xffffffffL);
                        c = ((sum >> 32) & 0xffffffffL);
                        pZ[dst++] = (int) s;
                        acc = sum & 0xffffffffL;
                    } while (--count != 0);

                    // The row's leftover carry is added into the next word, and its own overflow
                    // is stored one word higher.
                    s = acc + ((pZ[dst] & 0xffffffffL) + c);
                    pZ[dst++] = (int) s;
                    pZ[dst] = (int) (s >> 32);
                } while (--m != 0);
            }

            /* Multiply by 2: */
            carry = 0;
            // Shifts words 1..rlen-1 left by one bit, feeding each word's old top bit into the
            // next. The doubled cross-product sum is below x squared, so it still fits in rlen
            // words.
            k = 1;
            i = rlen - 1;

            do {
                multiplicand = (pZ[k] & 0xffffffffL);
                s = (multiplicand << 1) + carry;
                pZ[k++] = (int) s;
                carry = ((multiplicand >> 31) & 0x1);
            } while (--i != 0);
        }

        /* Add the squares of the single words */
        carry = 0;
        i = k = 0;

        do {
            // Each x[i]^2 is added at words 2i and 2i+1, with carry taking the overflow of the
            // upper word into the next pair.
            multiplier = (pX[i++] & 0xffffffffL);
            product = (multiplier * multiplier);
            s = (product & 0xffffffffL) + (pZ[k] & 0xffffffffL) + carry;
            pZ[k++] = (int) s;
            s = ((s >> 32) & 0xffffffffL) + ((product >> 32) & 0xffffffffL) + (pZ[k] & 0xffffffffL);
            carry = ((s >> 32) & 0xffffffffL);
            pZ[k++] = (int) s;
        } while (--n != 0);

        // When x's top word is non-zero, the square has 2n or 2n-1 words, so dropping at most one
        // zero word is enough.
        if (pZ[k - 1] == 0) {
            z.size--;
        }

        return 0;
    }

    /* Number of significant bytes of x */
    public static int bitLength(BigInt x) {
        // Returns the length in bytes, not bits: 4 for each word below the top plus the top word's
        // significant bytes. Size 3 with top word 0x0000ABCD gives 8 + 2 = 10. A null or empty
        // value gives 0.
        int count = 0, n;

        if (x != null && (n = x.size) != 0) {
            count = ((n - 1) << 2) + significantBytes(x.words[n - 1]);
        }

        return count;
    }

    /**
     * Makes dst hold the same value as src, growing dst first when needed; an empty src copies no
     * words. Always returns 0.
     */
    private static int copy(BigInt dst, BigInt src) {
        int size;
        if ((size = src.size) > dst.capacity) {
            ensureCapacity(dst, size);
        }

        dst.size = size;
        if (size != 0) {
            System.arraycopy(src.words, 0, dst.words, 0, size);
        }

        return 0;
    }

    /**
     * Returns -1, 0 or 1 for x below, equal to or above y. Comparing sizes first assumes neither
     * value carries leading zero words.
     */
    private static int compare(BigInt x, BigInt y) {
        int n = x.size;
        int m = y.size;

        int result = 0;

        if (n > m) {
            result = 1;
        } else if (n < m) {
            result = -1;
        } else if (n != 0) {
            int[] pX = x.words;
            int[] pY = y.words;

            // Scans down from the top word to the first pair that differs; if all match, n ends at
            // -1 and the result stays 0.
            while (--n >= 0 && pX[n] == pY[n]) {
            }
            if (n >= 0) {
                int diff = pX[n] - pY[n];
                // Borrow of the unsigned subtraction decides the order
                result = (((~pX[n] & pY[n]) | (diff & ~(pX[n] ^ pY[n]))) & 0x80000000) != 0 ? -1 : 1;
            }
        }

        return result;
    }

    /* z = x - y for x >= y, where n and m are the word counts of x and y */
    private static void subtractAbs(BigInt z, BigInt x, BigInt y, int n, int m) {
        // Requires x >= y and m of at least 1, since the first loop is a do-while. Callers set
        // z.size to n beforehand, because the trim at the end only counts down from it.
        long diff = 0;
        int i = 0;

        final int[] pZ = z.words;
        final int[] pX = x.words;
        final int[] pY = y.words;

        int rest = n - m;

        do {
            // diff >> 32 is -1 after a borrow and 0 otherwise, because the shift is arithmetic, so
            // adding it subtracts the borrow from the next word.
            diff = (pX[i] & 0xffffffffL) - (pY[i] & 0xffffffffL) + (diff >> 32);
            pZ[i++] = (int) diff;
        } while (--m != 0);

        // Words of x above y's length only absorb the remaining borrow.
        while (rest != 0) {
            diff = (pX[i] & 0xffffffffL) + (diff >> 32);
            pZ[i++] = (int) diff;
            rest--;
        }

        // Removes zero words from the top so the size stays normalized. For 0x1_00000000 -
        // 0xFFFFFFFF, the result 1 leaves a zero top word, and size drops from 2 to 1.
        for (int k = n - 1; k >= 0; k--) {
            if (pZ[k] != 0) break;
            z.size--;
        }
    }

    /* 1 if x has no words or a single zero word */
    private static int isZeroOrOne(BigInt x) {
        // Returns 1 only for the value zero, in either of its two forms, and 0 for everything
        // else, including the value one.
        return (x.size == 0 || ((x.size == 1) && (x.words[0] == 0)) ? 1 : 0);
    }

    /**
     * Sets z = x shifted left by count bits; a zero x gives an empty z. Both copy branches fill pZ
     * from the top word down, so z may be the same object as x. Always returns 0.
     */
    private static int shiftLeft(BigInt z, BigInt x, int count) {
        int[] pZ, pX;
        int i, j, k;
        int wordShift, bitShift;
        int x_msb, size, xsize;

        if (isZeroOrOne(x) != 0) {
            z.size = 0;
        } else {
            xsize = x.size;

            // count splits into whole words and leftover bits; 70 gives wordShift 2 and bitShift
            // 6.
            wordShift = ((count >> 5) & 0x07ffffff);
            bitShift = (count & 31);

            x_msb = bitLength(x.words[xsize - 1]);
            size = xsize + wordShift;
            // One more word is needed when the top word's bits plus bitShift exceed 32: a top word
            // of 0x80000000 shifted by 1 needs it, 0x40000000 does not.
            if ((x_msb + bitShift) > Integer.SIZE) {
                size++;
            }

            if (z.capacity < size) {
                ensureCapacity(z, size);
            }

            pZ = z.words;
            pX = x.words;

            z.size = size;

            if (bitShift == 0) {
                k = wordShift;
                j = xsize;

                // Copying from the highest index down means no source word is overwritten before
                // it is read when z and x share a buffer.
                while (j > 0) {
                    j--;
                    pZ[j + k] = pX[j];
                }
            } else {
                int src = xsize - 1;
                j = src + wordShift;
                int rshift = (Integer.SIZE - bitShift);
                // The mask is needed because >> sign-extends; it keeps only the bitShift bits that
                // move into the next word up.
                int mask = ~(0xffffffff << bitShift); // Bit mask
                x_msb = ((pX[src] >> rshift) & mask); // MSBit(s)
                i = src - 1;
                int next = (pX[src] << bitShift); // Field shifted over
                // These spilled top bits are non-zero exactly when size was increased above, so
                // the extra word is written only in that case.
                if (x_msb != 0) pZ[j + 1] = x_msb;

                // Each output word joins a word shifted up with the top bits of the word below it.
                for (k = xsize - 1; k > 0; k--) {
                    int low = ((pX[i] >> rshift) & mask);
                    pZ[j--] = next | low;
                    next = (pX[i--] << bitShift); // Word to be stored next time around
                }

                pZ[j] = next;
            }

            /* Clear out low-order words: */
            if (wordShift != 0) {
                clearRange(pZ, 0, wordShift);
            }
        }

        return 0;
    }

    /**
     * Sets z = x shifted right by count bits; a zero x, or a shift that removes every set bit,
     * gives an empty z. Words are filled from the bottom up, each source word being read before
     * its slot can be overwritten, so z may be the same object as x. Always returns 0.
     */
    private static int shiftRight(BigInt z, BigInt x, int count) {
        int wordShift, bitShift;
        int x_msb, size, xsize;

        if (isZeroOrOne(x) != 0) {
            z.size = 0;
        } else {
            xsize = x.size;

            wordShift = ((count >> 5) & 0x07ffffff);
            bitShift = (count & 31);

            x_msb = bitLength(x.words[xsize - 1]);
            // At least one bit survives only when the shift keeps a word and, if just the top word
            // is kept, bitShift is below its bit length. With two words, a top word of 0xFF and
            // count 40, wordShift is 1 and bitShift 8, so z becomes empty.
            if (wordShift < xsize && (wordShift != xsize - 1 || bitShift < x_msb)) {
                size = xsize - wordShift;
                z.size = size;
                // In-place shifting only shrinks, so x's own buffer is already large enough.
                if (z != x && z.capacity < size) {
                    ensureCapacity(z, size);
                }

                if (bitShift != 0) {
                    int[] pZ = z.words;
                    int[] pX = x.words;
                    int src = wordShift;
                    int dst = 0;
                    int lshift = Integer.SIZE - bitShift;
                    // mask keeps the low 32-bitShift bits, clearing the copies of the sign bit
                    // that >> brings in.
                    int mask = ~(-1 << lshift);
                    int low = (pX[src++] >> bitShift) & mask;

                    for (int n = size - 1; n > 0; n--) {
                        int w = pX[src++];
                        int next = (w >> bitShift) & mask;
                        // Output word dst takes the lower word's remaining high bits in its low
                        // part and the next word's low bitShift bits in its high part.
                        pZ[dst++] = (w << lshift) | low;
                        low = next;
                    }

                    pZ[dst] = low;
                    // The top output word loses bits, so it may become zero and is then dropped
                    // from the size.
                    if (z.words[size - 1] == 0) {
                        z.size--;
                    }
                } else {
                    // Whole-word shift; System.arraycopy copies correctly even when source and
                    // destination overlap in the same array.
                    System.arraycopy(x.words, wordShift, z.words, 0, size);
                }
            } else {
                z.size = 0;
            }
        }

        return 0;
    }

    /* z = x mod y; temporaries come from the pool p or from a pool made for this call */
    private static int divide(BigInt z, BigInt x, BigInt y, BigIntPool p) {
        final BigInt[] arrayOfOne = new BigInt[1];
        BigIntPool ownPool = null;
        int poolsize = 0;
        int status;

        /* Trivial cases */
        if (isZeroOrOne(y) != 0) {
            return -602;
        }

        // x equal to y leaves remainder 0, and x below y is its own remainder.
        if ((status = compare(x, y)) == 0) {
            z.size = 0;
            return 0;
        } else if (status == -1) {
            return (z != x) ? copy(z, x) : 0;
        }

        int n = x.size;
        int m = y.size;
        int[] xWords = x.words;

        /* Remainder of a division by a single word */
        if (m == 1) {
            // A z with no buffer at all gets one word to hold the remainder.
            if (z.capacity == 0) {
                z.words = new int[1];
            }

            int[] zWords = z.words;
            z.size = 1;

            int dWord = y.words[0];
            // Words are consumed from the top down, each step dividing the previous remainder
            // joined with the next word, so only the running remainder is kept.
            int i = n - 1;
            int[] quotHigh = new int[1];
            int[] quotLow = new int[1];

            // A divisor with its top bit set can go straight to divideWord.
            if ((dWord & 0x80000000) != 0) {
                int rem = 0;
                while (i >= 0) {
                    rem = divideWord(rem, xWords[i--], dWord, quotHigh, quotLow);
                }

                if (zWords != null) {
                    zWords[0] = rem;
                }
            } else {
                /* Normalize so that the divisor's top bit is set */
                int k = Integer.SIZE - bitLength(dWord);
                // The divisor is shifted left by its k leading zero bits, and the dividend is
                // shifted left by k on the fly: each step's low word is a word's bits moved up,
                // plus the top k bits of the word below. For dWord 0x0F000000, k is 4 and shifted
                // is 0xF0000000.
                int shifted = dWord << k;
                int j = Integer.SIZE - k;
                // lowMask is 2^k - 1 and remMask is 2^(32-k) - 1; with k 4 they are 0xF and
                // 0x0FFFFFFF. Both strip bits that >> copied from the sign.
                int lowMask = (Integer.MAX_VALUE >> ((Integer.SIZE - 1) - k));
                int remMask = (Integer.MAX_VALUE >> (k - 1));
                // hi starts with the top k bits of the top word, so the shifted dividend gets one
                // extra word at the top.
                int hi = ((xWords[i] >> j) & lowMask); // MSBits
                int lo = (xWords[i] << k);
                i--;

                while (i >= 0) {
                    hi = divideWord(hi, lo | ((xWords[i] >> j) & lowMask), shifted, quotHigh, quotLow);
                    lo = (xWords[i--] << k);
                }

                // The last step divides what is left together with the final shifted word, whose
                // low k bits are zero.
                int rem = divideWord(hi, lo, shifted, quotHigh, quotLow);
                if (zWords != null) {
                    // The remainder of the shifted values is the real remainder times 2^k, so
                    // shifting back by k recovers it.
                    zWords[0] = (rem >> k) & remMask;
                }
            }

            z.size = 1;
            if (zWords[0] == 0) {
                z.size = 0;
            }

            return 0;
        }

        /* Multiple-word divisor */
        int[] yWords = y.words;
        int top = m - 1;
        int shift = 0;
        int loops = n - m;

        // A caller's pool is used, and its borrows are released at the end. Otherwise two items of
        // n+1 words are created, enough for the shifted divisor and the working remainder.
        if (p == null) {
            /* Generate a pool just for this call: */
            if ((ownPool = createPool(2, n + 1)) == null) {
                return -601;
            }
            p = ownPool;
        }

        // Shifting the divisor until its top bit is set gives divideWord a normalized divisor and
        // keeps each estimate close to the true quotient word. The dividend is shifted by the same
        // amount below.
        if ((yWords[top] & 0x80000000) == 0) {
            shift = Integer.SIZE - bitLength(yWords[top]);

            if ((status = borrow(p, m, arrayOfOne)) != 0) {
                return status;
            }
            poolsize++;

            BigInt yp = arrayOfOne[0];
            shiftLeft(yp, y, shift);
            yWords = yp.words;
        }

        // yTop and ySecond are the two highest divisor words, used to estimate and check each
        // quotient word.
        int yTop = yWords[top];
        int ySecond = yWords[top - 1];
        int rlen = n;

        // When shifting would push bits out of x's top word, the working remainder needs one more
        // word, and there is one more quotient word to find.
        if (shift + bitLength(x.words[rlen - 1]) >= Integer.SIZE) {
            rlen++;
            loops++;
        }

        if ((status = borrow(p, rlen, arrayOfOne)) != 0) {
            if (ownPool == null) {
                release(p, poolsize);
            }

            return status;
        }
        poolsize++;

        BigInt rem = arrayOfOne[0];
        int[] rWords = rem.words;

        // shiftLeft writes the extra top word only when the spilled bits are non-zero, so it is
        // cleared first, as when the sum tested above is exactly 32.
        if (rlen != n) {
            rWords[n] = 0;
            shiftLeft(rem, x, shift);
        } else if (shift == 0) {
            copy(rem, x);
        } else {
            shiftLeft(rem, x, shift);
        }

        do {
            // After the decrements, rlen indexes the top of the current window rWords[loops ..
            // loops+m], the m+1 words divided in this step. For example, n 5, m 2 and no extra
            // word give a first window of words 2 to 4.
            rlen--;
            loops--;

            /* Estimate the next quotient word */
            int[] quotHigh = new int[1];
            int[] quotLow = new int[1];
            // Estimates the quotient word from the window's top two words divided by yTop; rhat is
            // the remainder of that division.
            int rhat = divideWord(rWords[rlen], rWords[rlen - 1], yTop, quotHigh, quotLow);
            int qWord = quotLow[0];

            // A 33-bit estimate is cut by one, with rhat raised by yTop to match. If its low word
            // was 1, the decrement reaches 0, and the extra decrement wraps it to 0xFFFFFFFF.
            if (quotHigh[0] != 0) {
                if (--qWord == 0) {
                    qWord--;
                } else {
                    long r2 = (rhat & 0xffffffffL) + (yTop & 0xffffffffL);
                    // When rhat plus yTop no longer fits in a word, num exceeds any product of two
                    // words, so the test is skipped.
                    if ((r2 & ~0xffffffffL) == 0L) {
                        long prod = (ySecond & 0xffffffffL) * (qWord & 0xffffffffL);
                        long num = (r2 << 32) + (rWords[rlen - 2] & 0xffffffffL);
                        long diff = num - prod;
                        // The expression is the borrow out of num - prod as unsigned 64-bit
                        // values. Its sign bit is set exactly when qWord*ySecond exceeds rhat
                        // joined with the next word, meaning the estimate is too large by at least
                        // one. A signed compare would fail once either value passes 2^63.
                        if (((~num & prod | diff & ~(num ^ prod)) >> 63) != 0L) {
                            qWord--;
                        }
                    }
                }
            } else {
                // Same test for a 32-bit estimate, applied at most twice: after one decrement,
                // rhat grows by yTop, and the test repeats if it still fits in a word.
                long prod = (qWord & 0xffffffffL) * (ySecond & 0xffffffffL);
                long num = ((long) rhat << 32) + (rWords[rlen - 2] & 0xffffffffL);
                long diff = num - prod;
                if (((~num & prod | diff & ~(num ^ prod)) >> 63) != 0L) {
                    qWord--;
                    long r2 = (rhat & 0xffffffffL) + (yTop & 0xffffffffL);
                    if ((r2 & ~0xffffffffL) == 0L) {
                        prod = (ySecond & 0xffffffffL) * (qWord & 0xffffffffL);
                        num = (r2 << 32) + (rWords[rlen - 2] & 0xffffffffL);
                        diff = num - prod;
                        if (((~num & prod | diff & ~(num ^ prod)) >> 63) != 0L) {
                            qWord--;
                        }
                    }
                }
            }

            /* Multiply and subtract */
            int pos = loops;
            int start = loops;
            int count = m;
            int yi = 0;
            long q = qWord & 0xffffffffL;
            long product = 0;
            long diff = 0;

            do {
                product = (yWords[yi++] & 0xffffffffL) * q + ((product >> 32) & 0xffffffffL);
                diff = (rWords[pos] & 0xffffffffL) - (product & 0xffffffffL) + (diff >> 32);
                rWords[pos++] = (int) diff;
            } while (--count != 0);

            // The top window word takes the last product carry and borrow; a borrow left over here
            // means the window went negative.
            diff = (rWords[pos] & 0xffffffffL) - ((product >> 32) & 0xffffffffL) + (diff >> 32);
            rWords[pos] = (int) diff;

            /* Add the divisor back when the estimate was too large */
            if ((diff >> 32) != 0L) {
                long sum = 0;
                yi = 0;
                pos = start;
                count = m;

                do {
                    sum = (rWords[pos] & 0xffffffffL) + (yWords[yi++] & 0xffffffffL) + (sum >> 32);
                    rWords[pos++] = (int) sum;
                } while (--count != 0);

                rWords[pos] = (int) (rWords[pos] + (sum >> 32));
            }
        } while (loops != 0);

        // The working remainder may have leading zero words; trimming them stops at size 0 if
        // every word is zero.
        int size = rem.size;
        for (int k = size - 1; rWords[k] == 0 && --size != 0; k--) {
        }
        rem.size = size;

        // An all-zero remainder gives the empty value; otherwise it is copied, or shifted right by
        // the normalization amount, into z.
        if (size == 0) {
            z.size = 0;
        } else if (shift == 0) {
            copy(z, rem);
        } else {
            shiftRight(z, rem, shift); // Undo the normalization
        }

        // Releasing exactly the poolsize items borrowed here restores the caller's pool; a pool
        // made here is simply dropped.
        if (ownPool == null) {
            release(p, poolsize);
        }

        return 0;
    }

    /* z = (x * y) mod m */
    private static int multiplyMod(BigInt z, BigInt x, BigInt y, BigInt m) {
        final BigInt[] arrayOfOne = new BigInt[1];

        if (m.size == 0) {
            return -602;
        }

        int gsize = x.size + y.size;

        /* Generate temporary child pool: */
        BigIntPool pool;
        if ((pool = createPool(3, gsize + 1)) == null) {
            return -601;
        }

        int status = borrow(pool, gsize, arrayOfOne);
        if (status != 0) {
            return status;
        }

        BigInt g = arrayOfOne[0];
        if (x == y) {
            square(g, x);
        } else {
            multiply(g, x, y);
        }

        status = divide(z, g, m, pool);

        return status;
    }

    /**
     * Reads len big-endian bytes from bytes[offset] into x; status is -600 for a null x or array
     * and -610 for len of 0 or less. Leading zero bytes are skipped, so the result has no leading
     * zero words, and an all-zero input gives the empty value.
     */
    public static int fromBytes(BigInt x, byte[] bytes, int offset, int len) {
        int status = 0;
        int[] buffer;
        int i, j, w;

        if (x == null || bytes == null) {
            status = -600;
        } else if (len <= 0) {
            status = -610;
        } else {
            /* Ignore initial zeroes */
            while (len != 0 && bytes[offset] == 0) {
                len--;
                offset++;
            }

            if (len == 0) {
                x.size = 0;
            } else {
                // Words needed is len/4 rounded up: 5 bytes need 2 words, the first byte forming
                // the top word and the other four the low word.
                j = (len + 3) / 4;

                if (x.capacity < j) {
                    ensureCapacity(x, j);
                }

                x.size = j--;
                buffer = x.words;

                // The len & 3 bytes that do not fill a whole word go into the top word first,
                // because the input starts at the most significant end.
                if ((i = (len & 3)) != 0) {
                    w = 0;

                    do {
                        w = (w << 8) | (bytes[offset++] & 255);
                    } while (--i != 0);

                    buffer[j--] = w; // Most significant word
                }

                while (j >= 0) {
                    // The first byte needs no & 255, because its sign bits are shifted past bit 31
                    // and lost.
                    w = (bytes[offset] << 24) |
                        (bytes[offset + 1] & 255) << 16 |
                        (bytes[offset + 2] & 255) << 8 |
                        bytes[offset + 3] & 255;
                    buffer[j--] = w;
                    offset += 4;
                }
            }
        }

        return status;
    }

    /**
     * Writes x as big-endian bytes with no leading zero bytes; the value zero is written as one 0
     * byte. len[0] brings the space limit in and, on success, carries out offset plus the number
     * of bytes written. Status is -600 for a null array or x, -605 for a limit of 0 or less, and
     * -610 when the bytes needed exceed the limit.
     */
    public static int toBytes(byte[] bytes, int offset, int[] len, BigInt x) {
        int status = 0;
        int[] buffer;
        int i, j, w;
        int buflen = len[0];

        if (bytes == null || x == null) {
            status = -600;
        } else if (buflen <= 0) {
            status = -605;
        } else if ((i = x.size) == 0) {
            bytes[offset] = 0;
            len[0] = offset + 1;
        } else {
            buffer = x.words;

            j = i - 1;
            w = buffer[j];
            i = significantBytes(w);
            // Bytes needed are 4 per lower word plus the top word's significant bytes.
            if ((j << 2) + i > buflen) {
                status = -610;
            } else {
                // A top word with fewer than 4 significant bytes is written on its own, without
                // its leading zero bytes; for 0x00ABCDEF that is AB CD EF. A full top word is left
                // for the loop below.
                if (i != 4) {
                    while (i != 0) {
                        i--;
                        // The (byte) cast keeps only the low 8 bits of the shifted word.
                        bytes[offset++] = (byte) (w >> (i << 3));
                    }

                    j--;
                }

                while (j >= 0) {
                    w = buffer[j--];
                    bytes[offset + 0] = (byte) (w >> 24);
                    bytes[offset + 1] = (byte) (w >> 16);
                    bytes[offset + 2] = (byte) (w >> 8);
                    bytes[offset + 3] = (byte) (w);
                    offset += 4;
                }

                len[0] = offset;
            }
        }

        return status;
    }

    /**
     * Writes x as exactly precision big-endian bytes, padding on the left with zero bytes; for
     * precision 8 and x 0x1234 the output is six zeros, then 12 34. len[0] comes in as the space
     * available and is set to precision before the length check, so it changes even when -610 is
     * returned for a value that is too long.
     */
    public static int toBytesPadded(byte[] bytes, int offset, int[] len, BigInt x, int precision) {
        int status = 0;
        int[] buffer;
        int i, j, w, count;

        int buflen = len[0];

        if (bytes == null || x == null) {
            status = -600;
        } else if (buflen <= 0 || precision <= 0) {
            status = -605;
        } else if (precision > buflen) {
            status = -610;
        } else {
            len[0] = precision;

            // bitLength(BigInt) counts bytes, so count compares directly with precision.
            if ((count = bitLength(x)) > precision) {
                status = -610;
            } else {
                /* Leading zero padding */
                if ((j = precision - count) != 0) {
                    i = j;
                    int k = offset;
                    if (j > 0) {
                        do {
                            bytes[k++] = 0;
                        } while (--i != 0);
                    }
                    offset += j;
                }

                // The value zero writes only the padding.
                if (count != 0) {
                    buffer = x.words;
                    j = x.size - 1;
                    w = buffer[j];

                    /* Significant bytes of the top word: */
                    if ((i = significantBytes(w)) != 4) {
                        while (i != 0) {
                            i--;
                            bytes[offset++] = (byte) (w >> (i << 3));
                        }

                        j--;
                    }

                    while (j >= 0) {
                        w = buffer[j--];
                        bytes[offset + 0] = (byte) (w >> 24);
                        bytes[offset + 1] = (byte) (w >> 16);
                        bytes[offset + 2] = (byte) (w >> 8);
                        bytes[offset + 3] = (byte) (w);
                        offset += 4;
                    }
                }
            }
        }

        return status;
    }

    /* z = |x - y| */
    private static int subtract(BigInt z, BigInt x, BigInt y) {
        int n = x.size;
        int m = y.size;
        int count;

        if (n == 0 && m == 0) {
            z.size = 0;
        } else if (n == 0) {
            if (z != y) {
                copy(z, y);
            }
        } else if (m == 0) {
            if (z != x) {
                copy(z, x);
            }
        } else {
            count = ((n >= m ? n : m) + 1);
            if (z.capacity < count) {
                ensureCapacity(z, count);
            }

            count = compare(x, y);

            if (count == 0) {
                z.size = 0;
            } else if (count == 1) {
                z.size = n;
                subtractAbs(z, x, y, n, m);
            } else {
                z.size = m;
                subtractAbs(z, y, x, m, n);
            }
        }

        return 0;
    }

    /* Montgomery reduction: z = t * R^-1 mod modulus */
    private static int montReduce(BigInt z, BigInt t, ModContext ctx) {
        int status;

        if (t == null || z == null || ctx == null) {
            status = -600;
        } else if (t.size == 0) {
            z.size = 0;
            status = 0;
        } else {
            final int nlen = ctx.nlen;
            final int[] tWords = t.words;
            final int tlen = t.size;

            if (tlen > 2 * nlen) {
                return -610;
            }

            // When z and t are the same object, the work is done in ctx.scratch and copied to z at
            // the end.
            BigInt m = z != t ? z : ctx.scratch;

            // 2*nlen+1 words hold t plus the carries added above it.
            if (m.capacity <= 2 * nlen + 1) {
                ensureCapacity(m, 2 * nlen + 1);
            }

            final int[] pm = m.words;
            final int[] pn = ctx.modulus.words;
            final int nPrime = ctx.nPrime;

            System.arraycopy(tWords, 0, pm, 0, tlen);
            // Words above t are zeroed so the rounds add into clean words.
            clearRange(pm, tlen, 2 * nlen + 1 - tlen);

            for (int i = 0; i < nlen; i++) {
                int j = nlen;
                int k = 0;
                int limit = nlen << 1;
                int pos = i;
                long product = 0;
                long sum = 0;
                // nPrime is minus the inverse of the modulus's lowest word modulo 2^32, so adding
                // q times the modulus zeroes word i. For a lowest word of 3, nPrime is 0x55555555;
                // with pm[i] 1, q is 0x55555555, and 3*q + 1 is 2^32, whose low word is 0.
                long q = (pm[pos] * nPrime) & 0xffffffffL;

                do {
                    product = (pn[k++] & 0xffffffffL) * q + ((product >> 32) & 0xffffffffL);
                    sum = (pm[pos] & 0xffffffffL) + (product & 0xffffffffL) + (sum >> 32);
                    pm[pos++] = (int) sum;
                } while (--j != 0);

                // The last partial product's high half and the carry land on word i+nlen.
                sum = (pm[pos] & 0xffffffffL) + ((product >> 32) & 0xffffffffL) + (sum >> 32);
                pm[pos++] = (int) sum;

                /* Propagate the carry */
                long carry;
                // Any remaining carry ripples into the words above until it is absorbed.
                if ((carry = sum >> 32) != 0L) {
                    do {
                        sum = (pm[pos] & 0xffffffffL) + carry;
                        pm[pos++] = (int) sum;
                    } while ((carry = sum >> 32) != 0L && pos < limit);
                }
            }

            int i;
            // Finds the highest non-zero word, searching down from word 2*nlen.
            for (i = (nlen << 1); i >= 0 && pm[i] == 0; i--) {
            }

            /* Divide by R: drop the low nlen words */
            int count = (i - nlen + 1);
            for (int k = 0; k < count; k++) {
                pm[k] = pm[k + nlen];
            }

            m.size = count;
            if (compare(m, ctx.modulus) != -1) {
                subtract(m, m, ctx.modulus);
            }

            status = z == m ? 0 : copy(z, m);
        }

        return status;
    }

    /**
     * Multiplies into ctx.product, squaring when x and y are the same object, then reduces into z;
     * since the product lives in a separate buffer, z may be x or y. For Montgomery forms aR and
     * bR the result is abR mod modulus. Status is -600 for any null argument.
     */
    private static int montMultiply(BigInt z, BigInt x, BigInt y, ModContext ctx) {
        int status;
        BigInt t;

        if (x == null || y == null || z == null || ctx == null) {
            status = -600;
        } else {
            t = ctx.product;
            status = x == y ? square(t, x) : multiply(t, x, y);
            if (status == 0) {
                status = montReduce(z, t, ctx);
            }
        }

        return status;
    }

    /* z = x ^ y mod m */
    public static int modPow(BigInt z, BigInt x, BigInt y, BigInt m) {
        if (isZeroOrOne(m) != 0) {
            return -602;
        }

        if (isZeroOrOne(y) != 0) {
            // x ^ 0:
            if (z.capacity <= 0) {
                // A z with no buffer gets a single word to hold the 1.
                ensureCapacity(z, 1);
            }

            z.size = 1;
            z.words[0] = 1;
            return 0;
        }

        if (isZeroOrOne(x) != 0) {
            // 0 ^ y:
            z.size = 0;
            return 0;
        }

        // An even modulus cannot use Montgomery reduction, whose nPrime needs an odd lowest word.
        if ((m.words[0] & 1) == 0) {
            /* Even modulus: sliding window with plain modular products */
            BigInt result = z;
            int windowBits = 0;
            int wordIdx = 0;
            int started = 0;
            int bitsLeft = 0;
            BigInt[] g = new BigInt[32];
            int[] expWords = null;
            int hmask = 0;
            int size;

            if ((size = m.size) != 0 && (size != 1 || m.words[0] != 0)) {
                // One spare word is reserved when the modulus fills its top word.
                if ((m.words[size - 1] & 0x80000000) != 0) {
                    size++;
                }

                if (result.capacity < size) {
                    ensureCapacity(result, size);
                }

                result.size = 1;
                result.words[0] = 1;

                int status;
                init: {
                    if ((g[0] = allocate(size)) == null) {
                        status = -601;
                    } else if ((status = divide(g[0], x, m, null)) == 0) {
                        expWords = y.words;
                        // bits is the exponent's bit length; hmask selects its top bit, and
                        // bitsLeft counts the bits below it.
                        int bits = ((wordIdx = y.size - 1) << 5) + bitLength(expWords[wordIdx]);
                        if (bits == 0) {
                            return 0;
                        }

                        bitsLeft = bits - 1;
                        hmask = 1 << ((bits - 1) & 0x1f);

                        // Longer exponents get wider windows: 8 bits or fewer use 1, a 100-bit
                        // exponent uses 4, and more than 538 bits use 6. Wider windows mean fewer
                        // multiplications in the scan but 2^(windowBits-1) table entries to
                        // precompute.
                        if (bits <= 8) windowBits = 1;
                        else if (bits <= 24) windowBits = 2;
                        else if (bits <= 69) windowBits = 3;
                        else if (bits <= 196) windowBits = 4;
                        else if (bits <= 538) windowBits = 5;
                        else windowBits = 6;

                        if (windowBits != 1) {
                            /* Precompute odd powers of the base */
                            BigInt gSquared;
                            if ((gSquared = allocate(size)) == null) {
                                status = -601;
                                break init;
                            }

                            if ((status = multiplyMod(gSquared, g[0], g[0], m)) != 0) {
                                break init;
                            }

                            // Builds g[j] = g[j-1] * x^2, so g[1] = x^3, g[2] = x^5 and so on, up
                            // to 2^(windowBits-1) entries, one for each odd window value.
                            int k = (1 << (windowBits - 1)) - 1;
                            int j = 1;
                            do {
                                if ((g[j] = allocate(size)) == null) {
                                    status = -601;
                                    break;
                                }

                                if ((status = multiplyMod(g[j], g[j - 1], gSquared, m)) != 0) {
                                    break;
                                }

                                j++;
                            } while (--k != 0);
                        }

                        if (status != 0) {
                            return status;
                        }
                    }
                }

                while (true) {
                    // A set bit starts a window of at most windowBits bits that ends on its last
                    // set bit, so its value is odd and g[value >> 1] holds x^value. For exponent
                    // 1011 and windowBits 3, the first window is 101 with value 5: the result is
                    // squared 3 times and multiplied by x^5. The last 1 then forms a window of its
                    // own, giving x^11.
                    if ((expWords[wordIdx] & hmask) != 0) {
                        /* Collect a window that starts and ends with a set bit */
                        int probe;
                        // Moving one bit down past bit 0 wraps to bit 31 of the next lower word.
                        if ((probe = (hmask >> 1) & 0x7fffffff) == 0) {
                            probe = Integer.MIN_VALUE;
                            wordIdx--;
                        }

                        int last = 0;
                        int value = 1;
                        int endIdx = wordIdx;
                        int endMask = probe;

                        for (int bit = 1; bit < windowBits && bitsLeft - bit >= 0; bit++) {
                            if ((expWords[wordIdx] & probe) != 0) {
                                // Zero bits between set bits are shifted in before the new set
                                // bit, so the bits 1, 0, 1 build 1, then 101.
                                value = value << (bit - last) | 1;
                                last = bit;
                                int p = probe;
                                // endIdx and endMask mark the bit just below the last set bit,
                                // where scanning resumes after the window.
                                endIdx = wordIdx;
                                if ((endMask = (p >> 1) & 0x7fffffff) == 0) {
                                    endMask = Integer.MIN_VALUE;
                                    endIdx--;
                                }
                            }

                            if ((probe = (probe >> 1) & 0x7fffffff) == 0) {
                                probe = Integer.MIN_VALUE;
                                wordIdx--;
                            }
                        }

                        hmask = endMask;
                        wordIdx = endIdx;

                        // Squaring last+1 times shifts the result's exponent past the whole window
                        // before the multiply.
                        int squarings = last + 1;
                        while ((status = multiplyMod(result, result, result, m)) == 0 && --squarings != 0) {
                        }

                        if (squarings == 0 && (status = multiplyMod(result, result, g[value >> 1], m)) == 0) {
                            started = 1;
                            // The window used last+1 bits, including its first; a negative count
                            // means the exponent is used up.
                            if ((bitsLeft -= last + 1) < 0) {
                                return status;
                            }

                            continue;
                        }

                        return status;
                    }

                    // A zero bit squares the result, which is skipped until the first window,
                    // since the result is still 1.
                    if (started != 0 && (status = multiplyMod(result, result, result, m)) != 0) {
                        return status;
                    }

                    if ((hmask = (hmask >> 1) & 0x7fffffff) == 0) {
                        hmask = Integer.MIN_VALUE;
                        wordIdx--;
                    }

                    if (--bitsLeft < 0) {
                        break;
                    }
                }

                return status;
            }

            return -602;
        }

        /* Odd modulus: Montgomery exponentiation */
        BigInt result = z;
        int started = 0;
        int extra = 0;
        BigInt[] g = new BigInt[32];

        if (isZeroOrOne(m) != 0) {
            return -602;
        }

        if ((m.words[0] & 1) == 0) {
            return -607;
        }

        // montReduce needs 2*m.size+1 words in its destination.
        int need = (m.size << 1) + 1;
        if (result.capacity < need) {
            ensureCapacity(result, need);
        }

        result.size = 0;

        if (isZeroOrOne(y) != 0) {
            result.words[0] = 1;
            result.size = 1;
            return 0;
        }

        if (isZeroOrOne(x) != 0) {
            return 0;
        }

        /* Montgomery context for the modulus */
        ModContext ctx;
        // Builds the Montgomery context: a copy of the modulus, R^2 mod m with R = 2^(32*n),
        // nPrime, and two work buffers; any failure ends in -601.
        if (m != null && m.size != 0 && (m.words[0] & 1) != 0) {
            ModContext context = new ModContext();
            int n = m.size;

            context.modulus = allocate(n);
            context.rSquared = allocate(2 * n + 1);
            context.scratch = allocate(2 * n + 1);
            context.product = allocate(2 * n + 1);

            if (context.modulus != null && context.rSquared != null && context.scratch != null && context.product != null) {
                System.arraycopy(m.words, 0, context.modulus.words, 0, n);
                context.modulus.size = n;

                /* R^2 mod m, with R = 2^(32 * n) */
                context.scratch.words[2 * n] = 1;
                // scratch is freshly allocated and zero, so a single 1 in word 2n makes it 2^(64n)
                // = R^2, which divide then reduces mod m.
                context.scratch.size = 2 * n + 1;

                if (divide(context.rSquared, context.scratch, m, null) == 0) {
                    /* Inverse of the lowest modulus word modulo 2^32 */
                    int n0 = m.words[0];
                    // Builds the inverse one bit at a time, keeping n0 * inverse equal to 1 modulo
                    // 2^i and adding 2^(i-1) when it is not; this works because n0 is odd. For n0
                    // of 3 the steps give 3, then 11, and 3*11 = 33 is 1 mod 16.
                    int inverse = 1;
                    int mask = 1;
                    for (int i = 2; i <= Integer.SIZE; i++) {
                        int prod = n0 * inverse;
                        mask = mask << 1 | 1;
                        if ((prod & mask) != 1) {
                            inverse += 1 << (i - 1);
                        }
                    }

                    // Two's-complement negation, so nPrime * n0 is -1 modulo 2^32, as montReduce
                    // needs.
                    context.nPrime = ~inverse + 1;  // -n'
                    context.nlen = n;
                    ctx = context;
                } else {
                    ctx = null;
                }
            } else {
                ctx = null;
            }
        } else {
            ctx = null;
        }

        if (ctx == null) {
            return -601;
        }

        int[] expWords = y.words;
        int wordIdx = y.size - 1;
        int bits = (wordIdx << 5) + bitLength(expWords[wordIdx]);
        int windowBits;

        if (bits <= 8) windowBits = 1;         // Window of 1 bit
        else if (bits <= 24) windowBits = 2;   // Window of 2 bits
        else if (bits <= 69) windowBits = 3;   // Window of 3 bits
        else if (bits <= 196) windowBits = 4;  // Window of 4 bits
        else if (bits <= 538) windowBits = 5;  // Window of 5 bits
        else windowBits = 6;                   // Window of 6 bits

        BigIntPool pool;
        // Pool items hold base and g[0], up to two temporaries for divide, and the odd powers;
        // each item has need words.
        if ((pool = createPool((1 << (windowBits - 1)) + 4, need)) == null) {
            return -601;
        }

        BigInt[] items = pool.items;
        BigInt base = items[0];
        g[0] = items[1];
        // Marking the first two items in use keeps divide's borrows off base and g[0]; divide
        // gives its own items back, so later entries start at index 2.
        pool.inUse = 2;

        int status;
        compute: {
            // base = x mod m; a base of zero leaves status 0 and z empty. Otherwise result becomes
            // R^2 * R^-1 = R mod m, which is 1 in Montgomery form.
            if ((status = divide(base, x, m, pool)) == 0 && isZeroOrOne(base) == 0
                    && (status = montReduce(result, ctx.rSquared, ctx)) == 0) {
                /* Base into Montgomery form */
                BigInt first = g[0];
                // base * R^2 * R^-1 = base * R mod m puts the base into Montgomery form.
                status = (base != null && first != null) ? montMultiply(first, base, ctx.rSquared, ctx) : -600;

                if (status == 0) {
                    int bitsLeft = bits - 1;
                    int hmask = 1 << (bitsLeft & 0x1f);

                    if (windowBits != 1) {
                        /* Precompute odd powers of the base */
                        if ((status = montMultiply(base, g[0], g[0], ctx)) != 0) {
                            break compute;
                        }

                        int k = (1 << (windowBits - 1)) - 1;
                        int j = 1;
                        do {
                            BigInt entry;
                            // Same steps as borrow: take the next pool item for g[j], growing it
                            // to need words when smaller.
                            if (pool == null | need < 0) {
                                entry = null;
                            } else {
                                int n;
                                if ((n = pool.inUse) >= pool.capacity) {
                                    entry = null;
                                } else {
                                    entry = pool.items[n];
                                    if (entry.capacity < need) {
                                        entry.words = new int[need];
                                        entry.capacity = need;
                                    }

                                    entry.size = 0;
                                    pool.inUse = n + 1;
                                }
                            }

                            g[j] = entry;
                            if (entry == null) {
                                status = -601;
                                break;
                            }

                            if (pool == null) {
                                extra++;
                            }

                            if ((status = montMultiply(g[j], g[j - 1], base, ctx)) != 0) {
                                break;
                            }

                            j++;
                        } while (--k != 0);
                    }

                    if (status == 0) {
                        while (true) {
                            if ((expWords[wordIdx] & hmask) != 0) {
                                /* Collect a window that starts and ends with a set bit */
                                int probe;
                                // Unlike the even branch, >>> shifts in a zero, so no mask is
                                // needed.
                                if ((probe = hmask >>> 1) == 0) {
                                    probe = Integer.MIN_VALUE;
                                    wordIdx--;
                                }

                                int last = 0;
                                int value = 1;
                                int endIdx = wordIdx;
                                int endMask = probe;

                                for (int bit = 1; bit < windowBits && bitsLeft - bit >= 0; bit++) {
                                    if ((expWords[wordIdx] & probe) != 0) {
                                        value = value << (bit - last) | 1;
                                        last = bit;
                                        int p = probe;
                                        endIdx = wordIdx;
                                        if ((endMask = p >>> 1) == 0) {
                                            endMask = Integer.MIN_VALUE;
                                            endIdx--;
                                        }
                                    }

                                    if ((probe >>>= 1) == 0) {
                                        probe = Integer.MIN_VALUE;
                                        wordIdx--;
                                    }
                                }

                                hmask = endMask;
                                wordIdx = endIdx;

                                // Same window handling as the even branch, with montMultiply in
                                // place of multiplyMod.
                                int squarings = last + 1;
                                while ((status = montMultiply(result, result, result, ctx)) == 0 && --squarings != 0) {
                                }

                                if (squarings == 0 && (status = montMultiply(result, result, g[value >> 1], ctx)) == 0) {
                                    started = 1;
                                    if ((bitsLeft -= last + 1) >= 0) {
                                        continue;
                                    }
                                }
                            } else if (started == 0 || (status = montMultiply(result, result, result, ctx)) == 0) {
                                if ((hmask >>>= 1) == 0) {
                                    hmask = Integer.MIN_VALUE;
                                    wordIdx--;
                                }

                                if (--bitsLeft >= 0) {
                                    continue;
                                }
                            }

                            /* Back from Montgomery form */
                            if (status == 0) {
                                // One more reduction multiplies by R^-1, turning aR into a; an
                                // error status skips it.
                                status = montReduce(result, result, ctx);
                            }

                            break;
                        }
                    }
                }
            }
        }

        if (extra != 0) {
            release(pool, extra);
        }

        return status;
    }
}
