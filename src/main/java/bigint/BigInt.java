package bigint;

/* Unsigned big integer: size words in use, least significant word first */
public final class BigInt {
    int[] words;
    int capacity;
    int size;
}
