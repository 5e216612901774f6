/*
 * Parses three hex arguments as base, exponent and modulus, computes the modular power through
 * BigIntOps, and prints the result in hex without leading zeros. Any nonzero status from parsing,
 * the power or the conversion is printed and ends the program with exit code 1.
 */
package bigint;

import java.util.HexFormat;

/* Prints base ^ exponent mod modulus; the arguments and the result are hex */
public final class ModPowExample {

    private static BigInt parse(String hex) {
        // An odd-length string gets a leading 0 so parseHex sees whole bytes, e.g. "abc" is parsed
        // as "0abc", two bytes.
        byte[] bytes = HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : "0" + hex);
        // One word per four bytes plus one, e.g. 5 bytes give 2 words.
        BigInt x = BigIntOps.allocate(bytes.length / 4 + 1);
        int status = BigIntOps.fromBytes(x, bytes, 0, bytes.length);
        if (status != 0) {
            System.out.println(status);
            System.exit(1);
        }
        return x;
    }

    public static void main(String[] args) {
        BigInt m = parse(args[2]);
        BigInt z = BigIntOps.allocate(0);
        int status = BigIntOps.modPow(z, parse(args[0]), parse(args[1]), m);
        // Sized from the modulus's hex length; len[0] goes in as this size and is read back as the
        // count of bytes to print.
        byte[] out = new byte[args[2].length() / 2 + 1];
        int[] len = { out.length };
        if (status == 0) {
            status = BigIntOps.toBytes(out, 0, len, z);
        }
        if (status != 0) {
            System.out.println(status);
            System.exit(1);
        }
        System.out.println(HexFormat.of().formatHex(out, 0, len[0]).replaceFirst("^0+(?=.)", ""));
    }
}
