/*
 * Checks BigIntOps against java.math.BigInteger. Values go in through fromBytes and come out
 * through toBytes, and modPow results are compared with BigInteger.modPow for an odd and an even
 * modulus. Further cases pin down padded output, zero written at an offset, and the negative
 * statuses returned for bad arguments, while 0 means success throughout.
 */
package bigint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class BigIntOpsTest {

    private static BigInt of(BigInteger value) {
        // toByteArray gives two's complement, which may begin with a 0 sign byte; fromBytes
        // accepts leading zeros, as paddingAndLeadingZeros shows.
        byte[] bytes = value.toByteArray();
        BigInt x = BigIntOps.allocate(1);
        assertEquals(0, BigIntOps.fromBytes(x, bytes, 0, bytes.length));
        return x;
    }

    private static BigInteger value(BigInt x) {
        byte[] out = new byte[512];
        // len passes in the room from the offset, and with offset 0 it comes back as the number of
        // bytes written.
        int[] len = { out.length };
        assertEquals(0, BigIntOps.toBytes(out, 0, len, x));
        // Signum 1 reads the bytes as unsigned.
        return new BigInteger(1, Arrays.copyOf(out, len[0]));
    }

    private static void checkModPow(BigInteger modulus, Random random) {
        // Exponents run from 5 to 800 bits, and setBit(bits - 1) makes each one exactly that long.
        // The bases are 1000-bit random values, longer than the 700-bit modulus.
        for (int bits : new int[] { 5, 20, 60, 150, 400, 800 }) {
            BigInteger base = new BigInteger(1000, random);
            BigInteger exponent = new BigInteger(bits, random).setBit(bits - 1);
            BigInt z = BigIntOps.allocate(0);
            assertEquals(0, BigIntOps.modPow(z, of(base), of(exponent), of(modulus)));
            assertEquals(base.modPow(exponent, modulus), value(z));
        }
    }

    @Test
    public void modPowWithOddModulusUsesMontgomery() {
        Random random = new Random(7);
        // setBit(0) makes the modulus odd.
        checkModPow(new BigInteger(700, random).setBit(0), random);
    }

    @Test
    public void modPowWithEvenModulus() {
        Random random = new Random(11);
        // clearBit(0) makes the modulus even, and setBit(699) keeps it a full 700 bits long.
        checkModPow(new BigInteger(700, random).clearBit(0).setBit(699), random);
    }

    @Test
    public void paddingAndLeadingZeros() {
        BigInt x = BigIntOps.allocate(1);
        assertEquals(0, BigIntOps.fromBytes(x, new byte[] { 0, 0, 1, 2, 3 }, 0, 5));
        assertEquals(3, BigIntOps.bitLength(x));
        byte[] out = { 9, 9, 9, 9, 9, 9, 9, 9 };
        int[] len = { 7 };
        // Pads the value to 6 bytes starting at index 1: three zeros, then 1, 2, 3. The 9s at
        // index 0 and index 7 show that nothing is written outside that range.
        assertEquals(0, BigIntOps.toBytesPadded(out, 1, len, x, 6));
        assertEquals(6, len[0]);
        assertArrayEquals(new byte[] { 9, 0, 0, 0, 1, 2, 3, 9 }, out);
        // zero at an offset: one 0 byte there, len is the end offset as for other values
        len[0] = 1;
        assertEquals(0, BigIntOps.toBytes(out, 7, len, BigIntOps.allocate(1)));
        assertEquals(8, len[0]);
        assertEquals(0, out[7]);
    }

    @Test
    public void errorStatuses() {
        BigInt one = of(BigInteger.ONE);
        // Expects -602 for a zero modulus, -610 when the three bytes of 0x10203 do not fit in a
        // room of two, and -600 for a null target.
        assertEquals(-602, BigIntOps.modPow(BigIntOps.allocate(0), one, one, of(BigInteger.ZERO)));
        int[] len = { 2 };
        assertEquals(-610, BigIntOps.toBytes(new byte[2], 0, len, of(BigInteger.valueOf(0x10203))));
        assertEquals(-600, BigIntOps.fromBytes(null, new byte[] { 1 }, 0, 1));
    }
}
